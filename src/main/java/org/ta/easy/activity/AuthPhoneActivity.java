/*
 * Phone-number login screen: on creation it asks the server for service info, which decides
 * whether the privacy-policy agreement and social sign-in buttons appear, supplies a reCAPTCHA
 * config and phone-length requirements, and stores a phone-format prefix on the service. Once that
 * request completes or fails, initView wires the number field, country picker and action button,
 * deriving the isLocal, isGlobal and isOperator flags from the prefix. Pressing the action button
 * optionally runs a SafetyNet reCAPTCHA check, then After_sign_in normalizes and length-checks the
 * number and sendRequestOnSms requests an SMS code, opening AuthSmsActivity on success. The flags,
 * ccp, numberField and mProgressDialog are shared fields that initView must assign before the
 * button handler runs.
 */
package org.ta.easy.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.hbb20.CountryCodePicker;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.queries.api.CodeAuthorization;
import org.ta.easy.queries.api.ServiceInfo;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.auth.OnSocialAuthListener;
import org.ta.easy.utils.auth.Social;

/**
 * Also acts as the Executor handed to the reCAPTCHA failure listener.
 */
public class AuthPhoneActivity extends BaseAuthorizationActivity implements OnSocialAuthListener, Executor {

    /**
     * Extras key for a parcelable TaxiService; when absent, onCreate falls back to a new
     * TaxiService.
     */
    public static final String BUNDLE_KEY = "NUMBER_PARAMS";
    /**
     * Extras key for a phone number that, when non-empty, is shown locked in the field and sent
     * unchanged by After_sign_in.
     */
    public static final String BUNDLE_ERROR_PHONE_KEY = "ERROR_PHONE";

    // global vars
    String TAG = AuthPhoneActivity.class.getSimpleName();
    /**
     * Assigned in initView together with ccp, so both are null until the service-info request
     * finishes.
     */
    EditText numberField;
    CountryCodePicker ccp;
    private ProgressDialog mProgressDialog;
    /**
     * Set only in the service-info onSuccess; while null, After_sign_in skips the length check and
     * no REQUIRED_PROFILE_FIELDS extra is sent.
     */
    private Requirements mRequirements;
    // is local, is global etc...
    boolean isLocal, isGlobal, isOperator;
    /**
     * recaptcha holds the server's reCAPTCHA JSON and stays a single space when none arrives;
     * userResponseToken keeps its single space unless SafetyNet returns a token, and is stored on
     * TaxiService either way.
     */
    String finalBundlePhone, recaptcha = " ", domain, userResponseToken=" ";

    @Override
    public int setResourceLayout() {
        return R.layout.activity_numer_login;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    /**
     * Base-class hooks left empty for this screen.
     */
    @Override
    public void baseAuthorized() {
    }

    @Override
    public void baseRegistrationLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set toolbar of action bar
        getToolbar().setVisibility(View.INVISIBLE); // hiding toolbar

        // showing brand name
        findViewById(R.id.brand_name).setVisibility(View.VISIBLE);

        // Default when the extras carry no service; a present key whose parcelable is null leaves
        // service null, which initView treats as no known phone format.
        TaxiService service = new TaxiService();

        String bundlePhone = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(BUNDLE_KEY))
            service = bundle.getParcelable(BUNDLE_KEY);

        if (bundle != null && bundle.containsKey(BUNDLE_ERROR_PHONE_KEY))
            bundlePhone = bundle.getString(BUNDLE_ERROR_PHONE_KEY);

        // The agreement block and social buttons stay hidden until service info says to show them.
        findViewById(R.id.container02).setVisibility(View.INVISIBLE);
        findViewById(R.id.social_auth).setVisibility(View.INVISIBLE);

        findViewById(R.id.auth_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoogleSignIn();
            }
        });

        findViewById(R.id.auth_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFaceBookSignIn();
            }
        });

        findViewById(R.id.auth_inst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstagramSignIn();
            }
        });

        // loading privacy policy and some information about the country and phone format of this country
        TaxiService finalService = service;
        // Kept in a field because After_sign_in prefers it over the typed number.
        finalBundlePhone = bundlePhone;
        // initView runs from onComplete or onError and reads the phone format that onSuccess
        // writes onto finalService, so the format from this response reaches initView only if
        // onSuccess ran first.
        new ServiceInfo(service, new ServiceInfo.OnServiceInfoListener() {

            @Override
            public void onSuccess(TaxiServiceInfo info, boolean isBadResponse) {
                // A bad response enables the action button directly and hides the agreement;
                // otherwise the button stays disabled until the agree checkbox wired in initView
                // is ticked.
                if (isBadResponse) {

                    findViewById(R.id.action).setEnabled(true);
                    findViewById(R.id.container02).setVisibility(View.INVISIBLE);

                } else {
                    findViewById(R.id.action).setEnabled(false);
                    findViewById(R.id.container02).setVisibility(View.VISIBLE);

                    TextView pl = findViewById(R.id.privacy);
                    pl.setMovementMethod(LinkMovementMethod.getInstance());
                    pl.setText(Html.fromHtml(getString(R.string.agree_with_privacy_policy, info.getPrivacyPolicy())), TextView.BufferType.SPANNABLE);
                }
                // Reused later for the phone length bounds in After_sign_in and forwarded to
                // AuthSmsActivity.
                mRequirements = info.getRequirements();
                // recaptcha data
                if (info.getReCaptcha() != null)
                    recaptcha = info.getReCaptcha();

                // required for social auth
                if (mRequirements.isSocialAuthAvailable()) {
                    findViewById(R.id.social_auth).setVisibility(View.VISIBLE);
                    if (mRequirements.isAuthFacebookAvailable())
                        findViewById(R.id.auth_fb).setVisibility(View.VISIBLE);

                    if (mRequirements.isAuthGoogleAvailable())
                        findViewById(R.id.auth_google).setVisibility(View.VISIBLE);
                }

                // finalService is null when the extras held a null parcelable.
                if (finalService != null)
                    finalService.setPhoneFormat(info.getPhoneCountryCodePrefixInfo());
            }

            @Override
            public void onError(ServerFails fails) {

                // On failure no agreement is required and initView gets no service, so all three
                // format flags end up false and numbers get the bare country code in front.
                findViewById(R.id.action).setEnabled(true);
                findViewById(R.id.container02).setVisibility(View.INVISIBLE);
                // without the info the phone format is unknown
                initView(null, finalBundlePhone);
            }

            @Override
            public void onComplete() {
                initView(finalService, finalBundlePhone);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed when the activity leaves the foreground; the SMS callbacks check isShowing
        // before dismissing again.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

    }

    private void initView(TaxiService service, String bundlePhone) {
        numberField = findViewById(R.id.numberField);
        ccp = findViewById(R.id.ccp);
        // Created here, so it exists before the action button can call After_sign_in, which shows
        // it; every sendRequestOnSms callback dismisses it.
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.getting_code));
        ((CheckBox) findViewById(R.id.agree)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean ischecked) {

                // Ticking the agreement is what re-enables the button after a good service-info
                // response disabled it.
                findViewById(R.id.action).setEnabled(ischecked);
            }
        });

        // A phone passed in the extras is locked in the field, and the country row is hidden
        // because that number is sent as is.
        if (bundlePhone != null && !bundlePhone.isEmpty()) {
            findViewById(R.id.container01).setVisibility(View.INVISIBLE);
            numberField.setText(bundlePhone);
            numberField.setEnabled(false);
            ((TextView) findViewById(R.id.helper)).setText(String.format(getString(R.string.phone_confirmation), bundlePhone));
        }

        // phone format prefix delivered with the service info
        String phoneFormat = "";
        // True when no prefix is known (no service or an empty format), which forces all three
        // flags false.
        boolean isPhoneFormatExpected = service == null || service.getPhoneFormat().isEmpty();

        if (!isPhoneFormatExpected)
            phoneFormat = service.getPhoneFormat();

        // Any '+' makes the prefix local, e.g. "+"; a prefix longer than two characters starting
        // "00" is global, e.g. "00+", which is local too; exactly "0" is operator. Both parsers
        // test isGlobal first, so it wins when both hold.
        isLocal = !isPhoneFormatExpected && phoneFormat.length() > 0 && phoneFormat.contains("+");
        isGlobal = !isPhoneFormatExpected && phoneFormat.length() > 2 && phoneFormat.substring(0, 2).equalsIgnoreCase("00");
        isOperator = !isPhoneFormatExpected && !isLocal && phoneFormat.length() == 1 &&
                phoneFormat.substring(0, 1).equalsIgnoreCase("0");

        // Changing the country recomputes the hint from the current text; an empty field gets an
        // empty hint.
        ccp.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                ((TextView) findViewById(R.id.helper)).setHint(String.format(getString(R.string.phone_confirmation), parsePhoneNumber(ccp, numberField.getText().toString(), isLocal, isGlobal, isOperator)));
                // если пусто тогда ничего тут нет.
                if (numberField.getText().toString().isEmpty()) {
                    ((TextView) findViewById(R.id.helper)).setHint("");
                }
            }
        });

        // The watcher receives the flag values as they are now, in the local, global, operator
        // order its constructor reads.
        numberField.addTextChangedListener(new PhoneTextWatcher(ccp, isLocal,
                isGlobal,
                isOperator));
        // Only this listener reaches After_sign_in, so every send happens after initView has run.
        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check the captcha
                String token = "";
                String require = "false";
                // If parsing throws, keys read before the failing one keep their parsed values and
                // the rest keep defaults, so require stays "false" unless it was already read.
                if (recaptcha!=null && recaptcha != " ") {
                    try {
                        JSONObject mjsonObject = new JSONObject(recaptcha);
                        require = mjsonObject.getString("require").toString();
                        token = mjsonObject.getString("token").toString();
                        domain = mjsonObject.getString("domain").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                        // parseBoolean is true only for "true" in any case; anything else skips
                        // the captcha and goes straight to After_sign_in.
                        if (Boolean.parseBoolean(require)) {
                            SafetyNetClient client = SafetyNet.getClient(AuthPhoneActivity.this);
                            // The token from the server config is passed to SafetyNet as the
                            // reCAPTCHA site key.
                            Task<SafetyNetApi.RecaptchaTokenResponse> task = client.verifyWithRecaptcha(token);
                            // An activity-scoped listener is removed when the activity stops; only
                            // a non-empty user token leads on to After_sign_in.
                            task.addOnSuccessListener((Activity) AuthPhoneActivity.this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                                @Override
                                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                    // Indicates communication with reCAPTCHA service was
                                    // successful.
                                    userResponseToken = response.getTokenResult();
                                    if (!userResponseToken.isEmpty()) {
                                        After_sign_in();
                                    }
                                }
                            }).addOnFailureListener((Executor) AuthPhoneActivity.this, new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Failures are only logged, with no message to the user and no
                                    // After_sign_in call; this callback is dispatched through this
                                    // activity's execute method.
                                    if (e instanceof ApiException) {
                                        // An error occurred when communicating with the
                                        // reCAPTCHA service. Refer to the status code to
                                        // handle the error appropriately.
                                        ApiException apiException = (ApiException) e;
                                        int statusCode = apiException.getStatusCode();
                                        Log.d(TAG, "Error: " + CommonStatusCodes
                                                .getStatusCodeString(statusCode));
                                    } else {
                                        // A different, unknown type of error occurred.
                                        Log.d(TAG, "Error: " + e.getMessage());
                                    }
                                }
                            });
                        } else {
                            After_sign_in();
                        }
                    }
                });
            }

    /**
     * Sends the number with the TaxiService singleton and a false flag; each of the three
     * callbacks dismisses the progress dialog shown by After_sign_in.
     */
    private void sendRequestOnSms(String phoneNumber) {
        new CodeAuthorization(new CodeAuthorization.Message(TaxiService.getInstance(), phoneNumber, false), new CodeAuthorization.OnGetSMSTaskListener() {

            @Override
            public void onSuccess(String phone, String authCode) {

                // Phone and code are kept on the Customer singleton as well as passed as extras to
                // AuthSmsActivity.
                Customer.getInstance().setPhone(phone);
                Customer.getInstance().setCode(authCode);


                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                Intent in = new Intent(getBaseContext(), AuthSmsActivity.class)
                        .putExtra("PHONE_NUMBER", phone)
                        .putExtra("AUTH_SMS", authCode);
                // если нет то это будет null
                if (mRequirements != null)
                    in.putExtra("REQUIRED_PROFILE_FIELDS", mRequirements);

                // CLEAR_TOP removes any activities above an existing AuthSmsActivity instance
                // instead of stacking another one.
                in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
            }

            @Override
            public void onServerException(String message) {

                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                // проверка
                if(message != null && !message.isEmpty())
                    Toasty.warning(getBaseContext(), message, Toast.LENGTH_LONG).show();

            }

            @Override
            public void onError(ServerFails error) {

                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // getWhichOne receives the context, then a generic try-again toast follows.
                error.getWhichOne(getBaseContext());
                Toasty.info(getBaseContext(), R.string.try_again, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Reformats the number as it is typed and shows the full number that would be built from it as
     * the helper hint.
     */
    private class PhoneTextWatcher extends PhoneNumberFormattingTextWatcher {
        private CountryCodePicker mCcp;
        private boolean isLocal, isGlobal, isOperator;


        /**
         * args must hold at least three values, read as local, global, operator; fewer throws
         * ArrayIndexOutOfBoundsException.
         */
        PhoneTextWatcher(CountryCodePicker ccp, boolean... args) {
            mCcp = ccp;
            isLocal = args[0];
            isGlobal = args[1];
            isOperator = args[2];

        }

        @Override
        public synchronized void afterTextChanged(Editable editable) {
            // The base watcher formats the text first, then the hint is rebuilt from the formatted
            // text.
            super.afterTextChanged(editable);
            ((TextView) findViewById(R.id.helper)).setHint(String.format(getString(R.string.phone_confirmation), parsePhoneNumber(mCcp, editable.toString(), isLocal, isGlobal, isOperator)));
            // если пусто тогда ничего тут нет.
            if (editable.toString().isEmpty()) {
                ((TextView) findViewById(R.id.helper)).setHint("");
            }

        }
    }

    // builds the full phone number from the entered text and the selected country
    private String parsePhoneNumber(CountryCodePicker ccp, String number, boolean... args) {

        // Null or empty input yields "", and both callers then clear the hint.
        if (number != null && !number.isEmpty()) {

            boolean isLocal = args[0], isGlobal = args[1], isOperator = args[2];
            String codeWithPlus = ccp.getSelectedCountryCodeWithPlus();
            // One leading 0 is dropped before matching. Traced with code 49: global returns "00"
            // plus the number whichever branch matches; local keeps "+49301234" and turns "301234"
            // into "+49301234"; operator turns "49301234" into "0301234" and "0301234" into
            // "0301234"; with no flag set, "301234" becomes "49301234".
            String onlyCode = ccp.getSelectedCountryCode();

            // trim 0, if need...
            if (number.substring(0, 1).equalsIgnoreCase("0"))
                number = number.substring(1, number.length());

            // main returning

            return isGlobal ? // 00YYYZZZZZZ, 00+YYYZZZZZZ
                    number.length() >= 3 && number.substring(0, onlyCode.length()).equalsIgnoreCase(onlyCode) ? String.format("00%s", number) :
                            String.format("00%s", number) : isLocal ? // +YYYZZZZZZ, [0]ZZZZZZ
                    number.length() > 3 && number.substring(0, codeWithPlus.length()).equalsIgnoreCase(codeWithPlus) ? String.format("%s", number) :
                            String.format("%s%s", codeWithPlus, number) : isOperator ? // 0YYYZZZZZZ, [+]YYYZZZZZZ
                    number.length() > 3 && number.substring(0, codeWithPlus.length()).equalsIgnoreCase(codeWithPlus) ?
                            String.format("0%s", number.substring(codeWithPlus.length(), number.length())) :
                            number.length() >= 3 && number.substring(0, onlyCode.length()).equalsIgnoreCase(onlyCode) ? String.format("0%s", number.substring(onlyCode.length(), number.length())) :
                                    String.format("0%s", number) : String.format("%s%s", onlyCode, number);

        }
        // Empty result, which After_sign_in reports as an empty phone.
        return "";
    }

    // same as parsePhoneNumber, but strips non-digit characters and handles a leading '+'
    private String thisIsNormalPhoneParseCodeWithPlus(CountryCodePicker ccp, String number, boolean... args) {

        if (number != null && !number.isEmpty()) {

            boolean isLocal = args[0], isGlobal = args[1], isOperator = args[2];
            String codeWithPlus = ccp.getSelectedCountryCodeWithPlus();
            String onlyCode = ccp.getSelectedCountryCode();


            // Only local mode keeps '+', so hasLocalCode can be true only when isLocal is;
            // separators added by the formatting watcher are removed either way, e.g. "030 1234"
            // becomes "0301234".
            String clearRegularExpression = isLocal ? "[^+0-9]" : "[^0-9]";
            String dynamicPhoneNumber = number.replaceAll(clearRegularExpression, "");
            // A leading '+' blocks the zero trim below, so "+0..." keeps its 0.
            boolean hasLocalCode = dynamicPhoneNumber.length() >= 1 && dynamicPhoneNumber.substring(0, 1).equalsIgnoreCase("+");

            // trim 0, if need...
            if (!hasLocalCode && dynamicPhoneNumber.length() >= 1 && dynamicPhoneNumber.substring(0, 1).equalsIgnoreCase("0"))
                dynamicPhoneNumber = dynamicPhoneNumber.substring(1, dynamicPhoneNumber.length());

            // main returning
            return isGlobal ? // 00YYYZZZZZZ, 00+YYYZZZZZZ
                    (hasLocalCode ?
                            dynamicPhoneNumber.length() > 3 && dynamicPhoneNumber.substring(0, codeWithPlus.length()).equalsIgnoreCase(codeWithPlus) ?
                                    String.format("00%s", dynamicPhoneNumber.substring(1, dynamicPhoneNumber.length())) : String.format("00%s", dynamicPhoneNumber) :
                            dynamicPhoneNumber.length() >= 3 && dynamicPhoneNumber.substring(0, onlyCode.length()).equalsIgnoreCase(onlyCode) ? String.format("00%s", dynamicPhoneNumber) :
                                    String.format("00%s", dynamicPhoneNumber)) :
                    isLocal ? // +YYYZZZZZZ, [0]ZZZZZZ
                            (hasLocalCode ? dynamicPhoneNumber.length() > 3 && dynamicPhoneNumber.substring(0, codeWithPlus.length()).equalsIgnoreCase(codeWithPlus) ? String.format("%s", dynamicPhoneNumber) :
                                    String.format("%s%s", codeWithPlus, dynamicPhoneNumber) :
                                    dynamicPhoneNumber.length() >= 3 && dynamicPhoneNumber.substring(0, onlyCode.length()).equalsIgnoreCase(onlyCode) ? String.format("%s", dynamicPhoneNumber) :
                                            String.format("%s%s", onlyCode, dynamicPhoneNumber)) :
                            isOperator ? // 0YYYZZZZZZ, [+]YYYZZZZZZ
                                    dynamicPhoneNumber.length() > 3 && dynamicPhoneNumber.substring(0, codeWithPlus.length()).equalsIgnoreCase(codeWithPlus) ?
                                            String.format("0%s", dynamicPhoneNumber.substring(codeWithPlus.length(), dynamicPhoneNumber.length())) :
                                            dynamicPhoneNumber.length() >= 3 && dynamicPhoneNumber.substring(0, onlyCode.length()).equalsIgnoreCase(onlyCode) ? String.format("0%s", dynamicPhoneNumber.substring(onlyCode.length(), dynamicPhoneNumber.length())) :
                                                    String.format("0%s", dynamicPhoneNumber) : String.format("%s%s", onlyCode, dynamicPhoneNumber);
        }
        // Empty result, which After_sign_in rejects with the phone_empty warning.
        return "";
    }

    /**
     * Social sign-in results are ignored by this screen.
     */
    @Override
    public void onSuccess(String provider, Social.User user) {
    }

    @Override
    public void onError(Exception exception) {

    }

    // executor for the recaptcha failure listener; runs nothing
    @Override
    public void execute(Runnable runnable) {

    }

    /**
     * Within this class it is called only from the action button handler set in initView, directly
     * or after a reCAPTCHA token, so ccp, numberField and mProgressDialog are already set.
     */
    public void After_sign_in() {
        String readyPhone = null;
        // A phone from the extras is sent raw, without the normalization or prefixing that typed
        // numbers get.
        if (finalBundlePhone != null && !finalBundlePhone.isEmpty())
            readyPhone = finalBundlePhone;
        else
            readyPhone = thisIsNormalPhoneParseCodeWithPlus(ccp, numberField.getText().toString(), isLocal, isGlobal, isOperator);

        // empty phone error
        if (readyPhone.isEmpty()) {

            // Stops before any request or progress dialog.
            Toasty.warning(getBaseContext(), R.string.phone_empty).show();
            return;
        }
        // check valid phone
        if (mRequirements != null) {
            // Every character of the built number counts, prefix included, e.g. "0049301234" is
            // 10; both bounds are inclusive.
            int cropLength = readyPhone.length();
            if (cropLength > mRequirements.getPhoneMaxLength() || cropLength < mRequirements.getPhoneMinLength()) {

                String message = getString(R.string.phone_valid_error);
                Toasty.warning(getBaseContext(), String.format(message, readyPhone), Toast.LENGTH_LONG).show();
                return;
            }
        }
// this is token for captcha
TaxiService.getInstance().set_UserResponseToken(userResponseToken);       mProgressDialog.show();
        // The captcha token has just been stored on the TaxiService singleton, which this request
        // sends; it is the single-space default when no captcha was required.
        sendRequestOnSms(readyPhone);

        }
    }
