/*
 * Presents a taxi order's payment screen by polling the order's status and pushing its details and
 * the payment outcome to the view. It also wires a Braintree fragment whose callbacks hide the
 * progress dialog or show an error toast. doStart starts a background thread that, every delay
 * milliseconds, posts a CheckStatusOrder request to the main looper. Successful results go through
 * doUpdateParams into the view. A completed status ends polling, and a change into payment-failed
 * hides the dialog. The continueLoop flag is shared by the poller and the main thread, and
 * doStopChecker clears it from outside.
 */
package org.ta.easy.visa;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.maps.model.LatLng;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.utils.UIUtil;

/**
 * Wraps the PaymentActivity as its base context, so getBaseContext() in formatting and toasts is
 * that activity.
 */
public class PresenterPaymentActivity extends ContextWrapper implements iPayment.Presenter, PaymentMethodNonceCreatedListener, BraintreeErrorListener {
    private iPayment.ActivityView view;
    private Thread mThread;
    /**
     * Read by the polling thread and cleared on completion or by doStopChecker; once false, the
     * loop ends at its next check.
     */
    private boolean continueLoop = true;
    /**
     * Pause in milliseconds between posted status requests.
     */
    private int delay = 1500;
    /**
     * Starts at UNKNOWN and is compared by ordinal, so the progress dialog is hidden only when the
     * status changes into payment-failed.
     */
    private OrderStatus mStatus = OrderStatus.UNKNOWN;

    public PresenterPaymentActivity(PaymentActivity paymentActivity) {
        super(paymentActivity);
        this.view = paymentActivity;
    }

    @Override
    public void doStart(final Order order) {
        // Polls the order status on the main thread until the payment completes or the checker is stopped
        mThread = new Thread() {
            @Override
            public void run() {
                Log.i("checkStatusOrder", "PaymentActivity -> onStart -> presenter doStart");
                while (continueLoop) {
                    // Each pass posts its request to the main thread, so CheckStatusOrder is
                    // constructed there while this thread only sleeps.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new CheckStatusOrder(order, new CheckStatusOrder.OnStatusOrderListener() {
                                @Override
                                public void onSuccess(Order order) {
                                    Log.i("checkStatusOrder", "PAY -> CheckStatusOrder -> onSuccess" + order);
                                    doUpdateParams(order);
                                }

                                @Override
                                public void onStatusChange(OrderStatus status, boolean showEvaluateDriver) {
                                    if (status != null) {
                                        if (status.isComplete()) {
                                            // Clearing the flag and interrupting cuts the current
                                            // sleep short, so the loop ends without waiting out
                                            // the delay.
                                            continueLoop = false;
                                            if (mThread.isAlive()) {
                                                mThread.interrupt();
                                            }
                                            view.paySuccessNotice();
                                            if (showEvaluateDriver) {
                                                view.showEvaluateDriver(order.getIdOrder());
                                            }
                                        } else {
                                            if (status.isPaymentFailed()) {
                                                // For example, UNKNOWN then payment-failed hides the
                                                // dialog, but a second payment-failed poll does not.
                                                if (mStatus.ordinal() != status.ordinal()) {
                                                    view.hideProgressDialog();
                                                }
                                            }
                                        }
                                        // Stored after the checks so the next poll compares
                                        // against this one; null statuses are ignored and never
                                        // stored.
                                        mStatus = status;
                                    }
                                }

                                @Override
                                public void onRoute(List<LatLng> latLngs) {

                                }
                            });
                        }
                    });
                    try {
                        // Requests are posted whether or not earlier ones have answered, one per
                        // delay.
                        sleep(delay);
                    } catch (InterruptedException e) {
                        // An interrupt only ends the sleep early; the loop condition alone decides
                        // whether to stop.
                        e.printStackTrace();
                    }
                }
            }
        };
        mThread.start();
    }

    @Override
    public void doUpdateParams(Order order) {
        updateTotalPrice(order);
        view.fillDateTime(order.getDate(), order.getTime());
        view.addressList(order.getRoad());
        // The distance unit is looked up from the service on every update.
        view.lengthArrival(UIUtil.getFormattedDistanceMeasureHTML(getBaseContext(), order.getDistanceFact(), TaxiService.getInstance().getMeasure(getBaseContext())));
        // Passes the order's general time and its actual waiting time, each formatted as HTML.
        view.time(UIUtil.getFormattedTimeHTML(getBaseContext(), order.getGeneralTime()), UIUtil.getFormattedTimeHTML(getBaseContext(), order.getTimeWaitFact()));
    }

    private void updateTotalPrice(Order order) {
        double price = order.getPriceFact();

        // Forces a comma decimal separator whatever the locale, e.g. 1234.5 gives "1,234.50" with
        // ',' grouping or "1.234,50" with '.' grouping, and both become "1,234,50"; a locale's
        // own decimal separator, such as the Arabic one, becomes a comma too.
        String parsePrice = String.format(Locale.getDefault(), "%,.2f", price).replace(".", ",")
                .replace(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator(), ',');
        // Split only at the last separator so grouping separators stay in the integer part
        String[] splitPrice = parsePrice.split(",(?=[^,]*$)");
        // For "1,234,50" the parts are "1,234" and "50", shown as a big integer part, a comma,
        // small decimals, then the currency smaller still.
        String totalPrice = String.format(Locale.getDefault(), "<big>%s</big>,<small>%s</small>&nbsp<small><small>%s</small></small>", splitPrice[0], splitPrice[1], TaxiService.getInstance().getCurrency());
        view.totalPrice(Html.fromHtml(totalPrice));
    }

    @Override
    public void doStopChecker() {
        // Only clears the flag: the poller stops after its current sleep, and a request already
        // posted still runs.
        continueLoop = false;
    }

    @Override
    public void doInitBraintreeFragment(AppCompatActivity activity, String clientToken) {
        try {
            // The fragment is not kept here; this presenter registers itself for both nonce and
            // error callbacks, and an invalid token leaves no listener attached.
            BraintreeFragment mBraintreeFragment = BraintreeFragment.newInstance(activity, clientToken);
            mBraintreeFragment.addListener(this);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception error) {
        // Every Braintree error shows the same fixed message, and the exception's details are not
        // shown.
        Toasty.error(getBaseContext(), "Houston we have a problem", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        // The nonce itself is unused; its creation only dismisses the progress dialog.
        view.hideProgressDialog();
    }
}
