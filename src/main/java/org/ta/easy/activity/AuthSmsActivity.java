/*
 * Verifies an authorization code for the phone number passed in the launching intent, then signs
 * the customer in. A code can be typed, passed as an intent extra, or returned by the server after
 * a call request. Each of these leads to doAction, which sends the code with CheckCode. On success
 * the Customer singleton is updated and the service settings are saved. nextActivity then either
 * opens profile editing or calls the inherited Authorization(). The fab asks the server for a
 * call-based code and is locked for DELAY_TIME seconds while a countdown is shown.
 */
package org.ta.easy.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.TimeUnit;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CheckCode;
import org.ta.easy.queries.api.CodeAuthorization;
import org.ta.easy.queries.api.PrivacyPolicyAgree;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.KeyboardUtils;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.ProgressActionButton;

public class AuthSmsActivity extends BaseAuthorizationActivity {

    /**
     * Intent extra keys read in onCreate: the code to fill in, the phone number, and the
     * Requirements parcel.
     */
    public static final String BUNDLE_CODE_KEY = "AUTH_SMS";
    public static final String BUNDLE_PHONE_KEY = "PHONE_NUMBER";
    public static final String BUNDLE_PROFILE_FIELDS = "REQUIRED_PROFILE_FIELDS";
    /**
     * Seconds used both to delay showing the web_request view and to lock the call button (30 s
     * becomes 30000 ms through TimeUnit).
     */
    private final int DELAY_TIME = 30;
    /**
     * Stays null when the launching intent has no PHONE_NUMBER extra.
     */
    private String mPhone;
    private EditText smsField;
    /**
     * Set in onCreate, either from the extra or from a default Requirements(null) when the extra
     * is absent.
     */
    private Requirements mRequirements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smsField = findViewById(R.id.smsField);
        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction();
            }
        });
        TextView mExplanation = findViewById(R.id.explanation);
        mExplanation.setHint(getString(R.string.call_from_operator_explanation, String.valueOf(0)));
        smsField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the Done action is handled: the keyboard is hidden before verifying.
                // Returning false leaves other actions to their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    doAction();
                    return true;
                }
                return false;
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(BUNDLE_PHONE_KEY)) {
            mPhone = extras.getString(BUNDLE_PHONE_KEY);
        }
        // A code passed in by the caller is verified at once, because setSmsField calls doAction.
        if (extras != null && extras.containsKey(BUNDLE_CODE_KEY)) {
            setSmsField(extras.getString(BUNDLE_CODE_KEY));
        }
        if (extras != null && extras.containsKey(BUNDLE_PROFILE_FIELDS)) {
            mRequirements = extras.getParcelable(BUNDLE_PROFILE_FIELDS);
        } else {
            mRequirements = new Requirements(null);
        }
        TextView mLink = findViewById(R.id.helper);
        mLink.setHint(String.format("%s %s", getString(R.string.wait_for_sms), mPhone));
        // The Handler is created on the UI thread, so the delayed task can touch views. After 30 s
        // the alternative option is shown only if the requirements allow auth by call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.web_request).setVisibility(mRequirements.isAuthCallAvailable() ? View.VISIBLE : View.INVISIBLE);
            }
        }, TimeUnit.SECONDS.toMillis(DELAY_TIME));
        final ProgressActionButton progressActionButton = findViewById(R.id.fab);
        progressActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a code for mPhone with the flag set to true. A non-empty code in data
                // is filled in and verified, and the fab is hidden since it is no longer needed.
                new CodeAuthorization(new CodeAuthorization.Message(TaxiService.getInstance(),
                        mPhone, true), new CodeAuthorization.OnGetSMSTaskListener() {
                    @Override
                    public void onSuccess(String message, String data) {
                        if (data != null && !data.isEmpty()) {
                            setSmsField(data);
                            progressActionButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onServerException(String message) {
                        if (message != null && !message.isEmpty()) {
                            Toasty.warning(getBaseContext(), message, Toast.LENGTH_LONG).show();
                        }
                        // Re-enabled on failure so the user can retry without waiting for the
                        // countdown.
                        progressActionButton.setEnabled(true);
                    }

                    @Override
                    public void onError(ServerFails message) {
                        message.getWhichOne(getBaseContext());
                        Toasty.info(getBaseContext(), R.string.try_again, Toast.LENGTH_LONG).show();
                        progressActionButton.setEnabled(true);
                    }
                });
                // The lock starts as soon as the request is sent, whatever its result; the hint
                // switches from waiting for an SMS to waiting for a call.
                enableCallToService(progressActionButton, DELAY_TIME);
                TextView mLink = findViewById(R.id.helper);
                mLink.setHint(String.format("%s %s", getString(R.string.wait_for_call), mPhone));
            }
        });
    }

    /**
     * Disables the button and shows a per-second countdown. After `seconds` the button is enabled
     * again.
     */
    private void enableCallToService(final ProgressActionButton progressActionButton, int seconds) {
        // Two independent timers run here. The Handler re-enables the button after the delay, and
        // the CountDownTimer refreshes the counter once per second.
        progressActionButton.setEnabled(false);
        findViewById(R.id.counter).setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressActionButton.setEnabled(true);
            }
        }, TimeUnit.SECONDS.toMillis(seconds));
        new CountDownTimer(TimeUnit.SECONDS.toMillis(seconds), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                TextView mCounter = findViewById(R.id.counter);
                // toSeconds truncates, so a tick at 29999 ms left shows "29".
                mCounter.setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the link text changes and the counter is hidden again.
                TextView mLink = findViewById(R.id.link);
                mLink.setText(R.string.call_from_operator);
                findViewById(R.id.counter).setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    private void setSmsField(String data) {
        // Only input of at least two characters is accepted (length() > 1 also covers empty). For
        // example "7" is ignored, while " 1234 " is trimmed to "1234" and verified at once.
        if (data != null && !data.isEmpty() && data.length() > 1) {
            smsField.setText(data.trim());
            doAction();
        }
    }

    /**
     * Shows a modal progress dialog and disables btnAction so the same code isn't submitted twice
     * while the request is pending. Every listener path dismisses the dialog. Only the error paths
     * re-enable the button here; on success, nextActivity re-enables it only on a code mismatch.
     */
    public void doAction() {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(this.getString(R.string.verifying_code));
        progressDialog.show();
        findViewById(R.id.btnAction).setEnabled(false);
        new CheckCode(new Options(TaxiService.getInstance(), Customer.getInstance()),
                smsField.getText().toString(),
                new CheckCode.OnCheckCodeTaskListener() {
                    @Override
                    public void onSuccess(Customer customer) {
                        // The singleton takes the server's customer before settings are saved and
                        // the next screen reads it.
                        Customer.getInstance().changeClient(customer);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Settings are persisted before navigation, so the next screen starts with
                        // them stored.
                        saveTaxiServicesConfigToPreferences(TaxiService.getInstance(), customer);
                        nextActivity(customer);
                    }

                    @Override
                    public void onServerError(int message) {
                        findViewById(R.id.btnAction).setEnabled(true);
                        ServerFails.getWhichOne(getBaseContext(), message);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(ServerFails message) {
                        findViewById(R.id.btnAction).setEnabled(true);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        message.getWhichOne(getBaseContext());
                    }
                });
    }

    private void nextActivity(Customer mCurrentCustomer) {
        // With personal info hidden, the typed code must equal the customer's code, ignoring case,
        // before profile editing opens. Otherwise the button is re-enabled and an error is shown.
        if (TaxiService.getInstance().getForm().isPersonalInfoHidden()) {
            if (smsField.getText().toString().equalsIgnoreCase(mCurrentCustomer.getCode())) {
                KeyboardUtils.hideKeyboard(this);
                // Sends the privacy-policy agreement with true and no listener, so its result
                // isn't handled here.
                new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), mCurrentCustomer), true, null);
                Intent intent = new Intent(getBaseContext(), ProfileEdit.class);
                intent.putExtra("USER_PROFILE_DATA", mCurrentCustomer);
                if (mRequirements != null) {
                    intent.putExtra("USER_PROFILE_FIELDS", mRequirements);
                }
                // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so Back from
                // ProfileEdit can't return to code entry.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                findViewById(R.id.btnAction).setEnabled(true);
                Toasty.error(getBaseContext(), R.string.code_is_not_correct, Toast.LENGTH_LONG).show();
            }
        } else {
            Authorization();
        }
    }

    /**
     * Stores the service id, protocol, ip, phone format and form string in preferences, with
     * infoShow reset to false. It then adds the customer to the local database under the service
     * id.
     */
    private void saveTaxiServicesConfigToPreferences(TaxiService data, Customer customer) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("id", data.getId());
        editor.putString("protocol", data.getProtocol());
        editor.putString("ip", data.getIp());
        editor.putString("phoneFormat", data.getPhoneFormat());
        editor.putString("info_user", data.getForm().getStr());
        editor.putBoolean("infoShow", false);
        editor.apply();
        BaseHelper db = new BaseHelper(getApplicationContext());
        db.addUser(data.getId(), customer);
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_sms_activity;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }


    @Override
    public void baseAuthorized() {
        //do nothing
    }


    @Override
    public void baseRegistrationLoad() {
        //do nothing
    }
}
