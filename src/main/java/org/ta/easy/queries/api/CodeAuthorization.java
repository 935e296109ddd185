/*
 * Requests a phone verification code from the taxi service, by SMS registration or by call, and
 * reports the result to an OnGetSMSTaskListener. A Message builds the query URL from the service,
 * the phone and the call flag. The CodeAuthorization constructor passes that URL to getQuery and
 * keeps the phone number so onSuccess can return it with the code. Replies arrive through onParse,
 * which defers to getJsonParse, or through onError, which sets mTimeOut so that a later parse is
 * reported as a timeout.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CodeAuthorization extends OkAsyncQuery
{
    private String mPhoneNumber;
    private boolean mTimeOut = false;
    private OnGetSMSTaskListener mListener;

    public CodeAuthorization(Message message, OnGetSMSTaskListener listener)
    {
        mListener = listener;
        mPhoneNumber = message._phone;
        getQuery(message._uri.build().toString());
    }

    @Override
    protected void onParse(ResponseBody body, String rString, String contentType, int code)
    {
        getJsonParse(rString);
    }

    @Override
    public void onError(IOException ex, int method)
    {
        // Failures of the request itself report SERVER_ERROR, while a null body reaching
        // getJsonParse reports HTTP_TIMEOUT.
        mTimeOut = true;
        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }

    private void getJsonParse(String rString)
    {
        if(!mTimeOut && rString != null)
        {
            try
            {
                JSONObject json = new JSONObject(rString);
                JSONObject jo = json.optJSONObject("register_phone");

                if(jo == null)
                    jo = json.optJSONObject("call_code");

                // A missing status counts as 1 and a missing error as 0. So
                // {"status":1,"error":0,"code":"1234"} succeeds and passes "1234" on, while error
                // 3 fails even with status 1. If neither register_phone nor call_code exists, jo
                // is null and the NullPointerException caught below reports SERVER_ERROR.
                boolean status = jo.optInt("status", 1) == 1 && jo.optInt("error", 0) == 0;

                if(status && mListener != null)
                    mListener.onSuccess(mPhoneNumber, jo.optString("code"));
                else if(mListener != null)
                {
                    String eMessage = jo.optString("error_data");
                    // A failed response with no error_data is reported by its error code.
                    if(eMessage.isEmpty() == false)
                        mListener.onServerException(eMessage);
                    else
                        mListener.onError(ServerFails.getWhichOne(jo.optInt("error", 0)));
                }

            }
            catch (NullPointerException | JSONException e)
            {
                if(mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
        else if(mListener != null)
            mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    public interface OnGetSMSTaskListener {
        void onServerException(String message);
        void onSuccess(String phone, String code);
        void onError(ServerFails code);
    }

    public static class Message
    {
        private Uri.Builder _uri;
        private String _phone;
        private TaxiService _service;

        public Message(TaxiService service, String phone, boolean call)
        {
            _service = service;
            _phone = phone;

            // The token is read from the shared TaxiService instance rather than from the service
            // argument. A secret parameter is added only when the token is non-null and is not a
            // single space.
            String userToken = TaxiService.getInstance().get_UserResponseToken();

            // The call flag picks the command: true asks for call_code and false for
            // register_phone, which is the key getJsonParse tries first in the reply.
            _uri = service.getServiceUri()
                    .appendQueryParameter("command", call? "call_code": "register_phone")
                    .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                    .appendQueryParameter("phone", phone)
                    .appendQueryParameter("device_type", "-1");




//                  Проверка на присутствие токена(НЕ УДАЛЯТЬ!)

            if(userToken != null && !userToken.equals(" "))
                _uri = _uri.appendQueryParameter("secret", userToken);
        }
        public TaxiService getService() { return _service; }
    }
}
