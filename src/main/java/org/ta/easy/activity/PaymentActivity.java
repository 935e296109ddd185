/*
 * Shows the unpaid ride order, lets the user pay for it, and then opens either the driver rating
 * screen or the pickup map. onCreate reads the order and the taxi service settings and builds the
 * views and the progress dialog. It then creates the presenter and requests a payment token. What
 * is done with the token, and what the action button does, depends on the service's payment system
 * id: 1 Braintree, 2 Rivhit, 3 Stripe, 4 Paystack. The button stays disabled while the dialog is
 * up, and hideProgressDialog re-enables it. Screens started for a result come back through
 * onActivityResult, which either sends a PayOrder request or passes the data to the Stripe or
 * Paystack helper. Every success path calls paySuccessNotice and then showEvaluateDriver.
 */
package org.ta.easy.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.PaymentMethodNonce;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.PayOrder;
import org.ta.easy.queries.payment.PaymentsToken;
import org.ta.easy.queries.payment.paystack.PaystackHelper;
import org.ta.easy.queries.payment.rivhit.RivhitCardAvailable;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.queries.payment.stripe.StripeHelper;
import org.ta.easy.visa.PresenterPaymentActivity;
import org.ta.easy.visa.iPayment;

public class PaymentActivity extends BaseActivity implements iPayment.ActivityView {

    public static final String BUNDLE_KEY_ORDER = "ORDER_UNPAID";
    public static final String BUNDLE_KEY_SETUP = "TAXI_SERVICE_SETUP";

    /**
     * Request code for the Braintree drop-in. It is a case label beside the ViewPayCard codes in
     * onActivityResult, so Java requires its value to differ from theirs.
     */
    private final int BRAINTREE_REQUEST_CODE_OK = 222;

    private Order mOrder;

    private TextView historyDate;
    private TextView historyTime;
    private TextView historyAddressStart;
    private TextView historyAddressFinish;

    private TextView mTimeRide;
    private TextView mLenght;
    private TextView mTimeWait;

    private iPayment.Presenter presenter;
    private ProgressDialog mProgressDialog;

    /**
     * onCreate overwrites this from the service setting. After payment it chooses between the
     * rating screen and the pickup map.
     */
    private boolean mShowEvaluate = true;
    /**
     * Braintree client token. It is set only when the payment id is 1 and the token request
     * succeeds, and payBrainTree passes it to the drop-in.
     */
    private String mToken;

    /**
     * The Stripe helper is created only for payment id 3 and the Paystack helper only for id 4,
     * once the token arrives. Every use checks for null, so clicks or results that arrive earlier
     * do nothing for them.
     */
    private StripeHelper mStripeHelper;
    private PaystackHelper mPaystackHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TaxiServiceSettings taxiServiceSettings = getCurrentSettings();

        final Bundle bundle = getIntent().getExtras();
        // The order is read only when the extras hold it. The presenter calls and every getIdOrder
        // call below use this field.
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_ORDER))
            mOrder = bundle.getParcelable(BUNDLE_KEY_ORDER);

        mShowEvaluate = taxiServiceSettings.isUseDriverRate();

        // This must run before showProgressDialog and the token request, because it creates
        // mProgressDialog and both of those paths dereference it.
        initView();

        presenter = new PresenterPaymentActivity(this);
        presenter.doUpdateParams(mOrder);

        // initProgressBar has already shown the dialog, and the isShowing check in
        // showProgressDialog makes this second call do nothing.
        showProgressDialog();
        // The button stays off until a token callback reaches hideProgressDialog, which is what
        // turns it back on. Error paths that only dismiss the dialog leave it off.
        findViewById(R.id.btnAction).setEnabled(false);

        final int idPaymentSys = taxiServiceSettings.getIdPaymentSys();

        // Passing the saved state lets a recreated Stripe helper get back what onSaveInstanceState
        // stored.
        initPaymentToken(savedInstanceState, idPaymentSys);

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // idPaymentSys is captured once in onCreate, so every click uses the same payment
                // system as the token request. An id outside 1 to 4 makes the click do nothing.
                switch (idPaymentSys) {

                    // Braintree
                    case 1:

                        payBrainTree();

                        break;

                    // Stripe
                    case 3:

                        if (mStripeHelper != null) {

                            mStripeHelper.pay(new StripeHelper.OnStateListener() {
                                @Override
                                public void on3DSecure(boolean res) {

                                    // A false result toggles the dialog, dismissing it if it is
                                    // showing and showing it otherwise. In both cases the button
                                    // ends up disabled.
                                    if (!res) {

                                        if (mProgressDialog.isShowing()) {

                                            mProgressDialog.dismiss();

                                        } else {

                                            mProgressDialog.show();
                                        }
                                    }

                                    findViewById(R.id.btnAction).setEnabled(false);
                                }

                                @Override
                                public void onInitialize() {

                                    findViewById(R.id.btnAction).setEnabled(false);
                                }

                                @Override
                                public void onComplete() {

                                    if (mProgressDialog.isShowing()) {

                                        mProgressDialog.dismiss();
                                    }

                                    paySuccessNotice();

                                    showEvaluateDriver(mOrder.getIdOrder());
                                }

                                @Override
                                public void onError(Exception e) {

                                    hideProgressDialog();

                                    findViewById(R.id.btnAction).setEnabled(true);
                                }
                            });
                        }

                        break;

                    // Paystack
                    case 4:

                        if (mPaystackHelper != null) {

                            // This listener only handles failure and disables the button. Paystack
                            // activity results reach this helper through the PAYSTACK_CODE_OK
                            // branch of onActivityResult.
                            mPaystackHelper.initPay(mOrder.getIdOrder(), new PaystackHelper.OnPaystackListener() {
                                @Override
                                public void onPaymentFailed() {

                                    // After the error toast, hideProgressDialog also re-enables
                                    // the button so the user can try again.
                                    Toasty.error(getBaseContext(), R.string.payment_false, Toast.LENGTH_SHORT).show();

                                    hideProgressDialog();
                                }

                                @Override
                                public void onProgress() {

                                    findViewById(R.id.btnAction).setEnabled(false);
                                }

                                @Override
                                public void onComplete() {

                                    findViewById(R.id.btnAction).setEnabled(false);
                                }
                            });
                        }

                        break;

                    // Rivhit card
                    case 2:

                        initPayHebrew();

                        break;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("HTTPBraintree", "PaymentActivity -> onStart");
        // This runs on every start, including returns from the drop-in or the card screen, so the
        // presenter receives the order each time.
        presenter.doStart(mOrder);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mStripeHelper != null) {

            // The helper writes its state into the bundle that a recreated activity later passes
            // through initPaymentToken to initPayStripe.
            mStripeHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {

        // The shared Order instance is cleared on every destroy, whether or not the payment went
        // through.
        Order.getInstance().cleanAll();

        if (mStripeHelper != null) {

            mStripeHelper.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, for every request code, only shows the failure toast
        // and resets the dialog and button. No helper receives it.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case BRAINTREE_REQUEST_CODE_OK:

                    final DropInResult result = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);

                    final PaymentMethodNonce nonce = result.getPaymentMethodNonce();

                    // A missing nonce is sent as an empty string, while the Rivhit paths pass
                    // null. The dialog shown in payBrainTree stays up on success because the next
                    // screen starts straight away.
                    new PayOrder(mOrder.getIdOrder(), nonce != null ? nonce.getNonce() : "", new PayOrder.OnPayListener() {
                        @Override
                        public void onSuccess(boolean keyProcess) {

                            Log.i("HTTPBraintree", "PayOrder -> onSuccess");

                            paySuccessNotice();

                            showEvaluateDriver(mOrder.getIdOrder());
                        }

                        @Override
                        public void onError(ServerFails srvFails) {
                            srvFails.getWhichOne(getBaseContext());

                            hideProgressDialog();
                        }

                        @Override
                        public void onWeb(String url) { }
                    });

                    break;

                case ViewPayCard.RIVHIT_CODE_OK:

                    // The dialog was hidden before ViewPayCard opened, so it is shown again for
                    // the pay request.
                    showProgressDialog();

                    new PayOrder(mOrder.getIdOrder(), null, new PayOrder.OnPayListener() {
                        @Override
                        public void onSuccess(boolean keyProcess) {

                            paySuccessNotice();

                            showEvaluateDriver(mOrder.getIdOrder());
                        }

                        @Override
                        public void onError(ServerFails srvFails) {
                            srvFails.getWhichOne(getBaseContext());

                            hideProgressDialog();
                        }

                        @Override
                        public void onWeb(String url) { }
                    });

                    break;

                case ViewPayCard.PAYSTACK_CODE_OK:

                    // There is no break here, so control falls into default and a Paystack result
                    // also goes to the Stripe helper if one exists. For a fixed payment id only
                    // one of the two helpers is ever non-null.
                    if (mPaystackHelper != null) {

                        mPaystackHelper.onActivityResult(requestCode, data);
                    }

                    // fall through: Stripe also receives the remaining results

                default:

                    // Every other OK request code ends up here. It has effect only for payment id
                    // 3, where the Stripe helper exists.
                    if (mStripeHelper != null) {

                        mStripeHelper.onActivityResult(requestCode, resultCode, data);
                    }

                    break;
            }

        } else {

            Toasty.error(getBaseContext(), R.string.payment_false, Toast.LENGTH_SHORT).show();

            hideProgressDialog();
        }
    }

    private void initProgressBar() {

        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        // Neither a touch outside nor the back key can close the dialog, so only the explicit
        // dismiss calls remove it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.updating_data));

        showProgressDialog();
    }

    private void initView() {

        historyDate = findViewById(R.id.history_date);
        historyTime = findViewById(R.id.history_time);
        historyAddressStart = findViewById(R.id.history_address_start);
        historyAddressFinish = findViewById(R.id.history_address_finish);

        mTimeRide = findViewById(R.id.ride_value);
        mLenght = findViewById(R.id.order_lenght);
        mTimeWait = findViewById(R.id.waiting_value);

        initProgressBar();
    }

    public void payBrainTree() {

        showProgressDialog();

        // The drop-in result returns to onActivityResult under BRAINTREE_REQUEST_CODE_OK.
        startActivityForResult(new DropInRequest()
                .clientToken(mToken)
                .getIntent(this), BRAINTREE_REQUEST_CODE_OK);
    }

    @Override
    public void fillDateTime(String date, String time) {
        historyDate.setText(date);
        historyTime.setText(time);
    }

    @Override
    public void addressList(List<AddressPush> listAddress) {

        // The first entry is the start address and the last is the finish, so a one-item list
        // shows the same address in both. A null or empty list, or null entries, leave the fields
        // unchanged.
        if (listAddress != null) {

            if (listAddress.size() > 0) {

                if (listAddress.get(0) != null) {

                    historyAddressStart.setText(listAddress.get(0).getOneStr());
                }

                if (listAddress.get(listAddress.size() - 1) != null) {

                    historyAddressFinish.setText(listAddress.get(listAddress.size() - 1).getOneStr());
                }
            }
        }
    }

    @Override
    public void time(Spanned... res) {
        // The caller must pass at least two values, ride time first and waiting time second. Fewer
        // values throw ArrayIndexOutOfBoundsException.
        mTimeRide.setText(res[0], TextView.BufferType.SPANNABLE);
        mTimeWait.setText(res[1], TextView.BufferType.SPANNABLE);
    }

    @Override
    public void lengthArrival(Spanned res) {
        mLenght.setText(res, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void showProgressDialog() {

        // The isShowing check means repeated calls do not show the dialog more than once.
        if (!mProgressDialog.isShowing()) {

            mProgressDialog.show();
        }
    }

    @Override
    public void hideProgressDialog() {

        if (mProgressDialog.isShowing()) {

            mProgressDialog.dismiss();
        }

        // This runs whether or not the dialog was showing. It is the main way the action button
        // becomes enabled again.
        findViewById(R.id.btnAction).setEnabled(true);
    }

    @Override
    public void totalPrice(Spanned res) {

        TextView priceTotal = findViewById(R.id.pay_taxi);
        priceTotal.setText(res, TextView.BufferType.SPANNABLE);
    }

    /**
     * Called on every success path, right before showEvaluateDriver.
     */
    @Override
    public void paySuccessNotice() {

        // stop check payment status
        presenter.doStopChecker();

        Toasty.info(this, R.string.pay_success, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showEvaluateDriver(int orderId) {

        // The pickup map is the default. The rating screen replaces it only when the service uses
        // driver ratings, and only then is the order id passed.
        Intent next = new Intent(getBaseContext(), MapAddressPickUp.class);

        if (mShowEvaluate) {

            next = new Intent(getBaseContext(), EvaluateActivity.class);
            next.putExtra("evaluate_order_id", orderId);
        }

        // NEW_TASK together with CLEAR_TASK finishes the existing task, so this activity is
        // destroyed (running onDestroy) and Back cannot return to payment.
        next
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(next);
    }

    private void initPaymentToken(final Bundle savedInstanceState, final int idPaymentSys) {

        // The token is used according to the payment id. Braintree stores it for the drop-in and
        // the presenter, while Stripe and Paystack build their helpers from it. Rivhit ignores the
        // token but is then ready to pay; any other id ignores it.
        new PaymentsToken(new PaymentsToken.OnPaymentTokenListener() {
            @Override
            public void onSuccess(String token) {

                switch (idPaymentSys) {

                    // Braintree
                    case 1:

                        // Kept for payBrainTree, because the drop-in starts later, on a click.
                        mToken = token;

                        presenter.doInitBraintreeFragment(PaymentActivity.this, token);

                        hideProgressDialog();

                        break;

                    // Stripe
                    case 3:

                        // Unlike the other ids, this case does not hide the dialog here.
                        // initPayStripe's onInitialize hides it once the helper is ready.
                        initPayStripe(savedInstanceState, token);

                        break;

                    // Paystack
                    case 4:

                        mPaystackHelper = new PaystackHelper(PaymentActivity.this, token);

                        hideProgressDialog();

                        break;

                    // Rivhit
                    case 2:

                        hideProgressDialog();

                        break;
                }
            }

            @Override
            public void onError(ServerFails srvFails) {
                // This only dismisses the dialog instead of calling hideProgressDialog, so the
                // action button stays disabled after a failed token request.
                srvFails.getWhichOne(getBaseContext());

                if (mProgressDialog.isShowing()) {

                    mProgressDialog.dismiss();
                }
            }
        });
    }

    private void initPayStripe(final Bundle savedInstanceState, String token) {

        mStripeHelper = new StripeHelper()
                .onInit(this, token, mOrder.getIdOrder(), savedInstanceState, new StripeHelper.OnStripeListener() {
                    @Override
                    public void onInitialize() {

                        hideProgressDialog();
                    }

                    @Override
                    public void onError(Exception e) {

                        // The exception message is shown only when it is present and non-empty. In
                        // every case the dialog is dismissed but the button stays disabled.
                        if (e != null) {

                            if (e.getMessage() != null && !e.getMessage().isEmpty()) {

                                Toasty.error(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                        if (mProgressDialog.isShowing()) {

                            mProgressDialog.dismiss();
                        }
                    }
                });
    }

    private void initPayHebrew() {

        // First checks for a saved card. onSuccess pays straight away, while onCardEmpty opens
        // card entry, whose result comes back as RIVHIT_CODE_OK.
        new RivhitCardAvailable(new RivhitCardAvailable.OnCardAvailableListener() {
            @Override
            public void onCheck() {

                showProgressDialog();

                findViewById(R.id.btnAction).setEnabled(false);
            }

            @Override
            public void onSuccess() {

                // сохраненная карта есть
                new PayOrder(mOrder.getIdOrder(), null, new PayOrder.OnPayListener() {
                    @Override
                    public void onSuccess(boolean keyProcess) {

                        // This success path hides the dialog before leaving, unlike the Braintree
                        // and RIVHIT_CODE_OK success paths, which navigate with it still up.
                        hideProgressDialog();

                        paySuccessNotice();

                        showEvaluateDriver(mOrder.getIdOrder());
                    }

                    @Override
                    public void onError(ServerFails srvFails) {
                        srvFails.getWhichOne(getBaseContext());

                        hideProgressDialog();
                    }

                    @Override
                    public void onWeb(String url) { }
                });
            }

            @Override
            public void onCardEmpty(RivhitCustomParameter parameters) {

                // The dialog is hidden before card entry opens, and the RIVHIT_CODE_OK branch
                // shows it again for the payment.
                hideProgressDialog();

                // не сохранили, вводим
                startActivityForResult(new Intent(PaymentActivity.this, ViewPayCard.class)
                                .putExtra("THIS_IS_OUR_RIVHIT_REQ", parameters)
                        , ViewPayCard.RIVHIT_CODE_OK);
            }

            @Override
            public void onError(ServerFails srvFails) {

                hideProgressDialog();

                findViewById(R.id.btnAction).setEnabled(true);

                srvFails.getWhichOne(getBaseContext());
            }
        });
    }

    @Override
    public Activity getActivity() {
        // Returns this activity for callers that hold it only through the view interface.
        return this;
    }

    @Override
    public int setResourceLayout() {
        // Layout resource handed to the base class through its hook.
        return R.layout.activity_payment;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        // Answers false to the base class's up-navigation hook.
        return false;
    }
}
