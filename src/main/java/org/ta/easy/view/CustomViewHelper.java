/*
 * Builds the app's modal dialogs on top of a wrapped Context. They are a privacy policy page shown
 * in a WebView with agree and deny buttons, confirmations before account data deletion and card
 * removal, a list of phone numbers that starts a call, and a welcome box. Dialog buttons hand work
 * to PrivacyPolicyAgree and CardRemove requests, built from the TaxiService and Customer
 * singletons, and react in their listener callbacks. Refusing the policy or confirming deletion
 * clears stored preferences; the exit then comes through ActivityCompat.finishAffinity followed by
 * System.exit. The phone dialogs read their rows from a PhoneNumbersAdapter that is filled before
 * the dialog is shown.
 */
package org.ta.easy.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.queries.api.PrivacyPolicyAgree;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.CardRemove;
import org.ta.easy.utils.UIUtil;

/**
 * As a ContextWrapper, the WebView, getSharedPreferences and startActivity calls here all go
 * through the Context given to the constructor. Most dialogs are built on this wrapper or its base
 * context; only the policy dialog uses the Activity argument.
 */
public final class CustomViewHelper extends ContextWrapper {

    public CustomViewHelper(final Context context) {
        super(context);
    }

    public void showOurPrivacy(final Activity activity, String url, final SharedPreferences.Editor editor) {
        if (url == null || url.isEmpty()) return;
        final androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.privacy_policy);
        // Not cancelable, so the dialog closes only through its buttons.
        builder.setCancelable(false);
        if (!UIUtil.isValidURL(url))
            url = "http://" + url;
        WebView components = new WebView(this);
        components.loadUrl(url);
        // The override loads each followed link into this same WebView itself and returns true, so
        // navigation stays inside the dialog.
        components.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        builder.setView(components);
        builder.setPositiveButton(R.string.agree,
                (dialog, id) -> {
                    // Consent is sent as true with no listener, so its outcome is not handled
                    // here.
                    new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), Customer.getInstance()), true, null);
                    dialog.dismiss();
                });
        // The deny button appears only when an editor is passed; the one-argument overload passes
        // null, giving an agree-only dialog.
        if (editor != null)
            builder.setNeutralButton(R.string.denied,
                    (dialog, id) -> {
                        // Refusal is sent as false; only completion is acted on, by showing the
                        // closing notice, while errors are ignored.
                        new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), Customer.getInstance()), false,
                                new PrivacyPolicyAgree.OnPolicyAgreeListener() {
                                    @Override
                                    public void onError(ServerFails error) {
                                    }

                                    @Override
                                    public void onComplete() {
                                        showByeByeMessage(activity);
                                    }
                                });
                        // The editor is cleared and committed at once, before the server answers,
                        // so the preferences are gone whether or not the request succeeds.
                        editor.clear().commit();
                        dialog.dismiss();
                    });
        builder.show();
    }

    public void showOurPrivacy(final Activity activity, String url) {
        showOurPrivacy(activity, url, null);
    }

    /**
     * Closing notice after a refused policy. Its only button finishes the activity together with
     * the activities below it in the task that share its affinity, then ends the process.
     */
    private void showByeByeMessage(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.account_deleted);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes,
                (dialog, id) -> {
                    ActivityCompat.finishAffinity(activity);
                    System.exit(0);
                });
        builder.show();
    }

    /**
     * Yes sends the refusal request. Only when it completes are the "settingService" preferences
     * cleared and the app closed, the same way as the closing notice. Cancel just dismisses the
     * dialog, and an error leaves everything in place.
     */
    public void showMessageBeforeDelete(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.data_will_be_deleted);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes,
                (dialog, id) -> new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), Customer.getInstance()), false,
                        new PrivacyPolicyAgree.OnPolicyAgreeListener() {
                            @Override
                            public void onError(ServerFails error) {
                            }

                            @Override
                            public void onComplete() {
                                getSharedPreferences("settingService",
                                        Context.MODE_PRIVATE).edit().clear().commit();
                                ActivityCompat.finishAffinity(activity);
                                System.exit(0);
                            }
                        }));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    public void showMessageBeforeRemoveCard(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pay_card);
        builder.setMessage(R.string.remove_card_confirm);
        builder.setCancelable(false);
        // Yes starts a CardRemove request. Success shows a Toasty info toast, and errors go to
        // ServerFails.getWhichOne with the activity's base context.
        builder.setPositiveButton(android.R.string.yes,
                (dialog, id) -> new CardRemove(new CardRemove.OnCardRemoveListener() {
                    @Override
                    public void onSuccess() {
                        Toasty.info(activity.getBaseContext(), R.string.card_removed_success).show();
                    }

                    @Override
                    public void onError(ServerFails error) {
                        error.getWhichOne(activity.getBaseContext());
                    }
                }));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Shows only the numbers given; the two-argument form below puts a driver number first when
     * that number is non-empty.
     */
    public void getCallTo(List<String> phones) {
        final PhoneNumbersAdapter adapter = new PhoneNumbersAdapter(this.getBaseContext());
        adapter.setDataChanged(phones);
        showPhones(adapter).create().show();
    }

    public void getCallTo(List<String> phones, String driver) {
        final PhoneNumbersAdapter adapter = new PhoneNumbersAdapter(this.getBaseContext());
        adapter.setDataChanged(phones, driver);
        showPhones(adapter).create().show();
    }

    /**
     * Tapping a row with a non-empty number calls it straight away with ACTION_CALL when
     * CALL_PHONE is granted. Otherwise it opens the dialer prefilled through ACTION_DIAL, which
     * needs no permission. A null or empty number does nothing.
     */
    private AlertDialog.Builder showPhones(final PhoneNumbersAdapter adapter) {
        return new AlertDialog.Builder(this.getBaseContext())
                .setTitle(R.string.call_to_taxi)
                .setCancelable(true)
                .setAdapter(adapter, (dialog, which) -> {
                    final String phone = adapter.getItem(which).getPhone();
                    if (phone != null && !phone.isEmpty()) {
                        final Uri phoneUri = Uri.parse("tel:" + phone);
                        if (ActivityCompat.checkSelfPermission(getBaseContext(),
                                android.Manifest.permission.CALL_PHONE)
                                == PackageManager.PERMISSION_GRANTED) {
                            startActivity(new Intent(Intent.ACTION_CALL).setData(phoneUri));
                        } else {
                            startActivity(new Intent(Intent.ACTION_DIAL).setData(phoneUri));
                        }
                    }
                });
    }

    /**
     * taxiService must not be null, since its getHelloView supplies the dialog body; the continue
     * button only dismisses the dialog.
     */
    public void showWelcomeMessage(final TaxiServiceInfo taxiService) {
        /* Set ui*/
        new AlertDialog.Builder(this.getBaseContext())
                .setTitle(R.string.welcome)
                .setView(taxiService.getHelloView(this.getBaseContext()))
                .setCancelable(true)
                .setPositiveButton(R.string.do_continue, null)
                .create()
                .show();
    }
}
