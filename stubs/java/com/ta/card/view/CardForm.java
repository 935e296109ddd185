// Replacement for the maker's own card form (not published, not to be fetched): plain fields for card number, expiry and CVV with their checks.
package com.ta.card.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * A vertical form with three EditText children, in this order: card number, expiry (MM/YY, also
 * MMYY or MM/YYYY) and CVV. A number is valid with 12 to 19 digits (spaces and dashes ignored)
 * passing the Luhn check; an expiry with month 01-12 and not before the current month; a CVV
 * with 3 digits, 4 for American Express (34, 37). Fields that are not required are hidden and
 * not checked. The form has no postal code, mobile number or cardholder name fields.
 */
public class CardForm extends LinearLayout {
    private final EditText cardNumber;
    private final EditText expiration;
    private final EditText cvv;
    private boolean cardRequired;
    private boolean expirationRequired;
    private boolean cvvRequired;
    private boolean maskCardNumber;
    private boolean maskCvv;
    private OnCardFormSubmitListener submitListener;

    public CardForm(Context context) {
        this(context, null);
    }

    public CardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        cardNumber = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 23);
        expiration = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 7);
        cvv = addField(context, "CVV", InputType.TYPE_CLASS_NUMBER, 4);
        cvv.setImeOptions(EditorInfo.IME_ACTION_DONE);
        cvv.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && submitListener != null) {
                submitListener.onCardFormSubmit();
                return true;
            }
            return false;
        });
    }

    private EditText addField(Context context, String hint, int inputType, int maxLength) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public CardForm cardRequired(boolean required) {
        cardRequired = required;
        return this;
    }

    public CardForm maskCardNumber(boolean mask) {
        maskCardNumber = mask;
        return this;
    }

    public CardForm maskCvv(boolean mask) {
        maskCvv = mask;
        return this;
    }

    public CardForm expirationRequired(boolean required) {
        expirationRequired = required;
        return this;
    }

    public CardForm cvvRequired(boolean required) {
        cvvRequired = required;
        return this;
    }

    /** This form has no postal code field; the setting is accepted and has no effect. */
    public CardForm postalCodeRequired(boolean required) {
        return this;
    }

    /** This form has no mobile number field; the setting is accepted and has no effect. */
    public CardForm mobileNumberRequired(boolean required) {
        return this;
    }

    /** This form has no cardholder name field; the mode is accepted and has no effect. */
    public CardForm cardholderName(int mode) {
        return this;
    }

    /** Shows the required fields, with the masks chosen above. */
    public void setup(Activity activity) {
        cardNumber.setVisibility(cardRequired ? VISIBLE : GONE);
        expiration.setVisibility(expirationRequired ? VISIBLE : GONE);
        cvv.setVisibility(cvvRequired ? VISIBLE : GONE);
        if (maskCvv) cvv.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        if (maskCardNumber) {
            cardNumber.setOnFocusChangeListener((view, hasFocus) ->
                    cardNumber.setTransformationMethod(hasFocus ? null : new LastFourMask()));
        }
    }

    /** Called when the user presses Done on the CVV field; null for none. */
    public void setOnCardFormSubmitListener(OnCardFormSubmitListener listener) {
        submitListener = listener;
    }

    public boolean isValid() {
        return (!cardRequired || isCardNumberValid())
                && (!expirationRequired || isExpirationValid())
                && (!cvvRequired || isCvvValid());
    }

    /** Marks each required field that fails its check with an error. */
    public void validate() {
        if (cardRequired) cardNumber.setError(isCardNumberValid() ? null : "Card number is invalid");
        if (expirationRequired) expiration.setError(isExpirationValid() ? null : "Expiration date is invalid");
        if (cvvRequired) cvv.setError(isCvvValid() ? null : "CVV is invalid");
    }

    /** Digits only. */
    public String getCardNumber() {
        return cardNumber.getText().toString().replaceAll("[\\s-]", "");
    }

    public String getCvv() {
        return cvv.getText().toString().trim();
    }

    /** Two digits, e.g. "07"; empty when the expiry cannot be read. */
    public String getExpirationMonth() {
        String[] parts = expirationParts();
        return parts != null ? parts[0] : "";
    }

    /** Four digits, e.g. "2027"; empty when the expiry cannot be read. */
    public String getExpirationYear() {
        String[] parts = expirationParts();
        if (parts == null) return "";
        return parts[1].length() == 2 ? "20" + parts[1] : parts[1];
    }

    /** Last two digits, e.g. "27"; empty when the expiry cannot be read. */
    public String getExpirationYearShort() {
        String year = getExpirationYear();
        return year.isEmpty() ? "" : year.substring(2);
    }

    /** Month and year as typed, or null unless the text is MM/YY, MMYY or MM/YYYY. */
    private String[] expirationParts() {
        String text = expiration.getText().toString().trim();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{2})/?(\\d{2}|\\d{4})").matcher(text);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }

    private boolean isCardNumberValid() {
        String number = getCardNumber();
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private boolean isExpirationValid() {
        String[] parts = expirationParts();
        if (parts == null) return false;
        int month = Integer.parseInt(parts[0]);
        int year = Integer.parseInt(getExpirationYear());
        if (month < 1 || month > 12) return false;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1);
    }

    private boolean isCvvValid() {
        String number = getCardNumber();
        boolean amex = number.startsWith("34") || number.startsWith("37");
        return getCvv().matches(amex ? "\\d{4}" : "\\d{3}");
    }

    public interface OnCardFormSubmitListener {
        void onCardFormSubmit();
    }

    /** Shows only the last four characters of the number. */
    private static final class LastFourMask implements TransformationMethod {
        @Override
        public CharSequence getTransformation(final CharSequence source, View view) {
            return new CharSequence() {
                @Override
                public int length() {
                    return source.length();
                }

                @Override
                public char charAt(int index) {
                    return index < source.length() - 4 && !Character.isWhitespace(source.charAt(index)) ? '\u2022' : source.charAt(index);
                }

                @Override
                public CharSequence subSequence(int start, int end) {
                    StringBuilder out = new StringBuilder();
                    for (int i = start; i < end; i++) out.append(charAt(i));
                    return out;
                }

                @Override
                public String toString() {
                    return subSequence(0, length()).toString();
                }
            };
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    }
}
