/*
 * Lists the failure kinds reported by the server and by the request classes, and shows a matching
 * error toast. Numeric server codes become constants by ordinal, so NONE at ordinal 0 and the
 * documented constants 1 through 13 line up with those codes. Inserting or reordering constants
 * shifts every later mapping. The private lookup ties each constant to a string resource. The
 * public overloads either show that text as a Toasty error toast or return the constant for a
 * code.
 */
package org.ta.easy.queries.api.utils;

import android.content.Context;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;

public enum ServerFails {

    /**
     * Ordinal 0, and the only constant with no message, so no toast is ever shown for it.
     */
    NONE,
    /**
     * 1 — Missing required parameter
     */
    PARAMS_ERROR,
    /**
     * 2 — Phone and code not found.
     */
    PHONE_UNKNOWN,
    /**
     * 3 — Error in the query on the server
     */
    SERVER_ERROR,
    /**
     * 4 — Order is unknown.
     */
    ORDER_UNKNOWN,
    /**
     * 5 — Customer is unknown.
     */
    CLIENT_UNKNOWN,
    /**
     * 6 — Invalid trip evaluation.
     */
    RATE_INSUFFICIENT,
    /**
     * 7 — The mark is already exposed
     */
    RATE_EXIST,
    /**
     * 8 — The payment system on the server is incorrectly configured, or is unsupported.
     */
    PAY_UNKNOWN,
    /**
     * 9 — Braintree reported an error
     */
    BRAINTREE_ERROR,
    /**
     * 10 — Card validation failed
     */
    CARD_INVALID,
    /**
     * 11 — The payment system does not support this method on the server
     */
    PAYMENT_METHOD_NOT_SUPPORTED,
    /**
     * 12 — Payment not successful.
     */
    PAY_ERROR,
    /**
     * 13 — The query method is invalid.
     */
    METHOD_ERROR,

    /**
     * Invalid picture file
     */
    IMAGE_ERROR,

    /**
     * Ordinal 15. The constants from here on have no numbered comment, and their codes are still
     * their ordinals.
     */
    BIG_FILE,
    UPLOAD_ERROR,
    SMALL_IMAGE,
    BIG_IMAGE,

    ORDER_RESTRICT,
    COMMAND_UNKNOWN,
    BANNED,
    SMS_LIMIT,
    ORDER_LIMIT,
    TEMPORARILY_BLOCKED,

    /**
     * Ordinal 25; TaxiServices reports it when the request has failed or the body is null.
     */
    HTTP_TIMEOUT,

    USER_BLOCKED,
    NOT_FOUND,
    PARSE_FIELDS,

    ZERO_RESULTS,
    TARIFF_EXPIRED,
    /**
     * Ordinal 31, the last; it shows the same generic server error text as SERVER_ERROR.
     */
    HTTP_OTHER;

    /**
     * Maps a constant to its string resource id, with -1 meaning there is no message.
     */
    private static int getWhichOne(final ServerFails fails) {
        switch (fails) {
            case PARAMS_ERROR:
                return R.string.missing_required_parameter;
            case PHONE_UNKNOWN:
                return R.string.phone_sms_not_found;
            case SERVER_ERROR:
            // HTTP_OTHER falls through to the same text as SERVER_ERROR.
            case HTTP_OTHER:
                return R.string.server_error;
            case ORDER_UNKNOWN:
                return R.string.order_was_not_found;
            case CLIENT_UNKNOWN:
                return R.string.customer_not_found;
            case RATE_INSUFFICIENT:
                return R.string.invalid_evaluation;
            case RATE_EXIST:
                return R.string.order_already_rated;
            case PAY_UNKNOWN:
                return R.string.billing_not_supported;
            case BRAINTREE_ERROR:
                return R.string.braintree_error;
            case CARD_INVALID:
                return R.string.card_validation_failed;
            case PAYMENT_METHOD_NOT_SUPPORTED:
                return R.string.payment_method_not_supported;
            case PAY_ERROR:
                return R.string.payment_failed;
            case METHOD_ERROR:
                return R.string.invalid_query_method;
            case IMAGE_ERROR:
                return R.string.invalid_picture_file;
            case BIG_FILE:
                return R.string.file_too_large;
            case UPLOAD_ERROR:
                return R.string.error_uploading_file;
            case SMALL_IMAGE:
                return R.string.image_size_small;
            case BIG_IMAGE:
                return R.string.image_size_large;
            case ORDER_RESTRICT:
                return R.string.cant_create_new_order;
            case COMMAND_UNKNOWN:
                return R.string.command_not_supported;
            case BANNED:
                return R.string.client_permanently_blocked;
            case SMS_LIMIT:
                return R.string.limit_of_sms_sending;
            case ORDER_LIMIT:
                return R.string.limit_order_creation;
            case TEMPORARILY_BLOCKED:
                return R.string.client_temporarily_blocked;
            case HTTP_TIMEOUT:
                return R.string.connection_lost;
            case USER_BLOCKED:
                return R.string.sorry_you_are_blocked;
            case NOT_FOUND:
                return R.string.phone_code_not_found;
            case PARSE_FIELDS:
                return R.string.fill_empty_fields;
            case ZERO_RESULTS:
                return R.string.nothing_found;
            case TARIFF_EXPIRED:
                return R.string.tariff_unavailable;
            // Reached only by NONE, since every other constant has its own case.
            default:
                return -1;
        }
    }

    public void getWhichOne(Context context) {
        final int id = getWhichOne(this);
        // The -1 sentinel from the lookup is what suppresses the toast.
        if (id > -1) {
            Toasty.error(context, id , Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the message for a server code read as an ordinal; for example, 3 selects SERVER_ERROR.
     * A code outside 0 to 31 matches no constant and shows nothing.
     */
    public static void getWhichOne(Context context, int position) {
        for (ServerFails fails : ServerFails.values()) {
            if (fails.ordinal() == position) {
                final int id = getWhichOne(fails);
                if (id > -1) {
                    Toasty.error(context, id , Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * Converts a server code to its constant by ordinal; for example, 12 gives PAY_ERROR. Unknown
     * codes, negatives included, give NONE.
     */
    public static ServerFails getWhichOne(int position) {
        for (ServerFails fails : ServerFails.values()) {
            if (fails.ordinal() == position) {
                return fails;
            }
        }
        return NONE;
    }
}
