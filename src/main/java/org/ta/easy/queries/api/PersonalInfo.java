/*
 * Reads or updates the client's profile on the taxi service and reports the outcome through one of
 * two listeners. The constructor taking an OnRequestPersonalInfoListener issues get_user_info. The
 * constructor taking an OnUpdatePersonalInfoListener issues set_user_info with the profile's names
 * and email. Both read identity and data from a Profile value. onParse hands the body to
 * getJsonParse, which dispatches on the top-level key, and onError flags a timeout and reports
 * SERVER_ERROR.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PersonalInfo extends OkAsyncQuery {

    /**
     * Set by onError, so a later body is not parsed and HTTP_TIMEOUT is reported instead.
     */
    private boolean mTimeOut = false;

    private OnRequestPersonalInfoListener mRequestListener;
    private OnUpdatePersonalInfoListener mUpdateListener;

    public PersonalInfo(Profile profile, OnRequestPersonalInfoListener listener) {
        mRequestListener = listener;
        // The base URI comes from the TaxiService singleton, while id_taxi comes from the
        // profile's own service.
        Uri uri = TaxiService.getInstance().getServiceUri()
                .appendQueryParameter("command", "get_user_info")
                .appendQueryParameter("id_taxi", String.valueOf(profile.getService().getId()))
                .appendQueryParameter("phone", profile.getPhone())
                .appendQueryParameter("code", profile.getCode())
                .build();
        getQuery(uri);
    }

    public PersonalInfo(Profile profile, OnUpdatePersonalInfoListener listener) {
        mUpdateListener = listener;
        // Unlike the read request, this one takes its base URI from the profile's service, and it
        // sends every profile field.
        Uri uri = profile.getService().getServiceUri().appendQueryParameter("command", "set_user_info")
                .appendQueryParameter("id_taxi", String.valueOf(profile.getService().getId()))
                .appendQueryParameter("phone", profile.getPhone())
                .appendQueryParameter("code", profile.getCode())
                .appendQueryParameter("name", profile.getName())
                .appendQueryParameter("fam", profile.getLastName())
                .appendQueryParameter("otch", profile.getMiddleName())
                .appendQueryParameter("email", profile.getEmail())
                .build();
        getQuery(uri);
    }

    @Override
    protected void onParse(ResponseBody responseBody, String result, String headerResponse, int responseCode) {
        getJsonParse(result);
    }

    @Override
    public void onError(IOException e, int responseCode) {
        // Each constructor sets only one listener, so notifying both reaches just the one that was
        // assigned.
        mTimeOut = true;
        if (mRequestListener != null) {
            mRequestListener.onError(ServerFails.SERVER_ERROR);
        }
        if (mUpdateListener != null) {
            mUpdateListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Dispatches on the reply's top-level key, checking unknown_command, then set_user_info, then
     * get_user_info. A reply with none of these keys triggers no callback.
     */
    private void getJsonParse(String result) {
        if (!mTimeOut && (result != null)) {
            try {
                JSONObject data = new JSONObject(result);
                // An unknown_command reply is reported to the read listener as onOldApi; an update
                // instance gets no callback for it.
                if (!data.has("unknown_command")) {
                    if (data.has("set_user_info") && !data.isNull("set_user_info")) {
                        JSONObject dataSetUserInfo = data.getJSONObject("set_user_info");
                        if (mUpdateListener != null) {
                            // Only status -1 counts as a failure, and any other status, such as 0
                            // or 1, is a success. getInt throws if status or error is missing,
                            // which ends in SERVER_ERROR.
                            int status = dataSetUserInfo.getInt("status");
                            if (status == -1) {
                                int error = dataSetUserInfo.getInt("error");
                                // Codes 1, 2 and 3 map directly to PARSE_FIELDS, NOT_FOUND and
                                // SERVER_ERROR; any other code goes through
                                // ServerFails.getWhichOne.
                                switch (error) {
                                    case 1:
                                        mUpdateListener.onError(ServerFails.PARSE_FIELDS);
                                        break;

                                    case 2:
                                        mUpdateListener.onError(ServerFails.NOT_FOUND);
                                        break;

                                    case 3:
                                        mUpdateListener.onError(ServerFails.SERVER_ERROR);
                                        break;

                                    default:
                                        mUpdateListener.onError(ServerFails.getWhichOne(error));
                                        break;
                                }
                            } else {
                                mUpdateListener.onSuccess();
                            }
                        }
                    } else {
                        if (data.has("get_user_info") && !data.isNull("get_user_info")) {
                            if (mRequestListener != null) {
                                JSONObject obj = data.getJSONObject("get_user_info");
                                // The Customer is built from the whole get_user_info object and
                                // delivered before the requirements. optJSONObject yields null
                                // when requirements is absent, and that null is passed to
                                // Requirements as it is.
                                Customer cus = new Customer(obj);
                                mRequestListener.onSuccess(cus);
                                mRequestListener.onRequired(new Requirements(obj.optJSONObject("requirements")));
                            }
                        }
                    }
                } else {
                    if (mRequestListener != null) {
                        mRequestListener.onOldApi();
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                // A parse failure reaches whichever listener is set.
                if (mUpdateListener != null) {
                    mUpdateListener.onError(ServerFails.SERVER_ERROR);
                }
                if (mRequestListener != null) {
                    mRequestListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        } else {
            if (mUpdateListener != null) {
                mUpdateListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            if (mRequestListener != null) {
                mRequestListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    public interface OnRequestPersonalInfoListener {

        void onSuccess(Customer customer);

        void onError(ServerFails failsApi);

        void onOldApi();

        void onRequired(Requirements requirements);

    }

    public interface OnUpdatePersonalInfoListener {

        void onSuccess();

        void onError(ServerFails failsApi);

    }

    /**
     * Holds the identity and profile fields for a request: the service, phone, code, and optional
     * names and email. Only the longer constructors fill the name fields; the three-argument one
     * leaves them null.
     */
    public static class Profile {

        private TaxiService _service;

        private String _phone;
        private String _sms;

        private String _name;
        private String _last_name;
        private String _middle_name;
        private String _email;

        public Profile(TaxiService service, String phone, String sms) {
            _service = service;
            _phone = phone;
            _sms = sms;
        }

        /**
         * The parameter order is first name, middle name, last name, email, which differs from the
         * order in which the fields are declared.
         */
        public Profile(TaxiService service, String phone, String sms, String clientName, String clientMiddleName, String clientLastName, String clientEmail) {
            this(service, phone, sms);
            _name = clientName;
            _last_name = clientLastName;
            _middle_name = clientMiddleName;
            _email = clientEmail;
        }

        /**
         * Copies identity and profile fields from a Customer, so getCode later returns the
         * customer's code.
         */
        public Profile(TaxiService service, Customer data) {
            this(service, data.getPhone(), data.getCode());
            _name = data.getName();
            _last_name = data.getLastName();
            _middle_name = data.getMiddleName();
            _email = data.getEmail();
        }

        public String getPhone() {
            return _phone;
        }

        /**
         * Returns the value passed in as sms, which both requests send as code.
         */
        public String getCode() {
            return _sms;
        }

        public String getName() {
            return _name;
        }

        public String getMiddleName() {
            return _middle_name;
        }

        public String getLastName() {
            return _last_name;
        }

        public String getEmail() {
            return _email;
        }

        public TaxiService getService() {
            return _service;
        }

    }

}
