/*
 * Collects card details in a CardForm and checks them with whichever payment provider the starting
 * intent configured, then finishes with a boolean result. onCreate reads the Rivhit and Paystack
 * parameters from extras and initializes the Paystack SDK when its parameters are present; the
 * action button validates the form and starts each configured flow. The Rivhit flow posts a JSON
 * body through RivhitCardCreate, and the Paystack flow builds a Card and Charge and calls
 * PaystackSdk.chargeCard. doOnFinish and onBackPressed both return RESULT_OK, so callers read
 * success only from the BUNDLE_RESULT extra.
 */
package org.ta.easy.activity.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.exceptions.ExpiredAccessCodeException;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import com.ta.card.view.CardForm;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.paystack.PaystackCustomParameter;
import org.ta.easy.queries.payment.rivhit.RivhitCardCreate;
import org.ta.easy.queries.payment.rivhit.RivhitCustomParameter;
import org.ta.easy.utils.KeyboardUtils;

public class ViewPayCard extends BaseActivity {

    /**
     * Extra keys for the two provider parameter sets; either, both or neither may be present.
     */
    public static final String BUNDLE_RIVHITPAY = "THIS_IS_OUR_RIVHIT_REQ";
    public static final String BUNDLE_PAYSTACKPAY = "THIS_IS_OUR_PAYSTACK_REQ";
    /**
     * Boolean extra in the result intent, true only after a provider reports success.
     */
    public static final String BUNDLE_RESULT = "PayCardActivityResult";
    public static final int RIVHIT_CODE_OK = 777;
    public static final int PAYSTACK_CODE_OK = 888;

    private CardForm mCardForm;
    /**
     * Both start as empty parameter objects, so a missing extra leaves that flow off;
     * getParcelable can still set them to null, which the click handler checks.
     */
    private RivhitCustomParameter mRivhit = new RivhitCustomParameter();
    private PaystackCustomParameter mPaystack = new PaystackCustomParameter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(BUNDLE_RIVHITPAY)) {
                mRivhit = extras.getParcelable(BUNDLE_RIVHITPAY);
            }
            if (extras.containsKey(BUNDLE_PAYSTACKPAY)) {
                mPaystack = extras.getParcelable(BUNDLE_PAYSTACKPAY);
                // The SDK gets its public key and is initialized only for a non-empty parameter
                // set, before any charge can be made.
                if (mPaystack != null && !mPaystack.isEmpty()) {
                    PaystackSdk.setPublicKey(mPaystack.getToken());
                    PaystackSdk.initialize(getApplicationContext());
                }
            }
        }

        mCardForm = findViewById(R.id.card_form);
        // Requires number, expiry and CVV, masks number and CVV, and skips postal code and mobile
        // number; isValid() below checks against these settings.
        mCardForm.cardRequired(true).maskCardNumber(true).maskCvv(true)
                .expirationRequired(true).cvvRequired(true)
                .postalCodeRequired(false).mobileNumberRequired(false)
                .cardholderName(0)
                .setup(this);
        mCardForm.setOnCardFormSubmitListener(null);

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(ViewPayCard.this);
                // validate() marks the invalid fields in the form; no request is sent until the
                // form passes.
                if (!mCardForm.isValid()) {
                    mCardForm.validate();
                    Toasty.error(view.getContext(), R.string.invalid_card,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                //////////////////////// RIVHIT
                if (mRivhit != null && !mRivhit.isEmpty()) {
                    final ProgressDialog d = new ProgressDialog(view.getContext(), R.style.DialogStyle);
                    d.setCanceledOnTouchOutside(false);
                    d.setMessage(getString(R.string.verification_card));
                    setHebrewRivhitCard(mRivhit, mCardForm, d);
                }
                //////////////////////// PAYSTACK
                if (mPaystack != null && !mPaystack.isEmpty()) {
                    final ProgressDialog d = new ProgressDialog(view.getContext(), R.style.DialogStyle);
                    d.setCanceledOnTouchOutside(false);
                    d.setMessage(getString(R.string.verification_card));
                    setPaystackCharge(mPaystack, mCardForm, d);
                }
            }
        });
    }

    private void doOnFinish(final ProgressDialog d, final boolean result) {
        d.dismiss();
        setResult(Activity.RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, result));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back reports false in the same extra, so leaving the screen reads the same as a failed
        // verification.
        setResult(Activity.RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, false));
        super.onBackPressed();
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.paycard;
    }

    private void setHebrewRivhitCard(RivhitCustomParameter parameter,
                                     CardForm cardForm, ProgressDialog d) {
        JSONObject jPRM = new JSONObject();

        try {
            // The expiry is the two-digit year followed by the month string, as the form returns
            // them. If any put throws, the exception is only printed and the request is still sent
            // with the fields added before it.
            jPRM.put("CardNum", cardForm.getCardNumber()).put("Cvv2", cardForm.getCvv())
                    .put("ExpDate_YYMM", String.format("%s%s",
                            cardForm.getExpirationYearShort(), cardForm.getExpirationMonth()))
                    .put("CreditboxToken", parameter.getToken())
                    .put("CreateToken", true)
                    .put("Currency", 1)
                    .put("Amount", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // onBegin shows the dialog, so it appears only once the request starts; both success and
        // error close it through doOnFinish.
        new RivhitCardCreate(parameter, jPRM, new RivhitCardCreate.OnCardCreateListener() {

            @Override
            public void onBegin() {
                d.show();
            }

            @Override
            public void onSuccess() {
                doOnFinish(d, true);
            }

            @Override
            public void onError(ServerFails serverFails) {
                serverFails.getWhichOne(getBaseContext());
                doOnFinish(d, false);
            }
        });
    }

    private void setPaystackCharge(final PaystackCustomParameter pm,
                                   CardForm mCardForm, final ProgressDialog dialog) {
        final Charge charge = new Charge();
        // The dialog is shown before the card is built, so it is already up whichever branch
        // follows.
        dialog.show();
        charge.setCard(loadCardFromForm(mCardForm));
        // A non-empty parameter set supplies the access code for the charge; an empty one ends at
        // once with a false result.
        if (!pm.isEmpty()) {
            charge.setAccessCode(pm.getAccessCode());
            chargeCard(this, charge, dialog);
        } else {
            doOnFinish(dialog, false);
        }
    }

    private void chargeCard(final Activity activity, final Charge charge, final ProgressDialog dialog) {
        PaystackSdk.chargeCard(activity, charge, new Paystack.TransactionCallback() {
            @Override
            public void onSuccess(Transaction transaction) {
                doOnFinish(dialog, true);
            }

            @Override
            public void beforeValidate(Transaction transaction) {
            }

            @Override
            public void onError(Throwable error, Transaction transaction) {
                // Only an expired access code finishes the activity; any other error only closes
                // the dialog, so the card can be corrected. Every error also shows a toast,
                // prefixed with the transaction reference when one exists.
                if (error instanceof ExpiredAccessCodeException) {
                    doOnFinish(dialog, false);
                } else {
                    dialog.dismiss();
                }
                if (transaction.getReference() != null) {
                    Toast.makeText(activity, transaction.getReference() +
                            " concluded with error: " + error.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private Card loadCardFromForm(CardForm mCardForm) {
        // The builder receives only the number; CVC and expiry are set afterward from the form,
        // with the full expiry year rather than the short one the Rivhit flow uses.
        Card card = new Card.Builder(mCardForm.getCardNumber(), 0, 0, "")
                .build();
        card.setCvc(mCardForm.getCvv());
        card.setExpiryMonth(getExpiration(mCardForm.getExpirationMonth()));
        card.setExpiryYear(getExpiration(mCardForm.getExpirationYear()));
        return card;
    }

    /**
     * Parses a form field to int, returning 0 when it is not a number: "07" gives 7, and an empty
     * or null string gives 0.
     */
    private int getExpiration(String item) {
        try {return Integer.parseInt(item);}
        catch (Exception ignored) {}
        return 0;
    }
}
