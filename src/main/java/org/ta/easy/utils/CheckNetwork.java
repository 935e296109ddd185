/*
 * Reports device connectivity to an OnCheckNetwork listener in up to two steps: whether any
 * network is active, and optionally whether the internet is reachable. isNetworkAvailable reads
 * the ConnectivityManager fetched at construction and calls onNetwork. It then either answers
 * onInternet directly or creates a UrlCheck2 probe whose callbacks answer later. UrlCheck is an
 * AsyncTask probe over HttpURLConnection with the same pass rule: a 204 status and an empty body.
 */
package org.ta.easy.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import org.ta.easy.utils.net.OkAsyncQuery;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public final class CheckNetwork extends ContextWrapper
{
    private ConnectivityManager mConnectivityManager;

    public CheckNetwork(Context base)
    {
        super(base);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void isNetworkAvailable(boolean isCheckInternet, OnCheckNetwork onCheckNetwork)
    {
        // Every result goes through callbacks, so a null listener makes the call do nothing.
        if(onCheckNetwork == null) return;
        // When offline, only onNetwork(false) is called and onInternet is never invoked, so
        // listeners must not wait for both callbacks.
        if(isOnline())
        {
            onCheckNetwork.onNetwork(true);
            if(isCheckInternet)
            {
                // From API 28 the probe is skipped and reachability is reported as true. Below
                // that, the answer arrives from UrlCheck2's callbacks.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    onCheckNetwork.onInternet(true);
                else new UrlCheck2("https://connectivity-check.example", onCheckNetwork);
            }
            else onCheckNetwork.onInternet(true);
        }
        else onCheckNetwork.onNetwork(false);
    }

    public boolean isOnline()
    {
        // Any active network counts as online, without a check of its connected state. A null
        // ConnectivityManager counts as offline.
        NetworkInfo activeNetwork = mConnectivityManager != null ? mConnectivityManager.getActiveNetworkInfo() : null;
        return activeNetwork != null;
    }

    /**
     * Legacy connectivity check over HttpURLConnection.
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    private static class UrlCheck extends AsyncTask<URLConnection, Void, Boolean>
    {
        private OnCheckNetwork mListener;

        /**
         * Constructing a UrlCheck opens the connection and executes the task at once. A malformed
         * URL or a failure to open reports false synchronously, from inside the constructor.
         */
        UrlCheck(String certainUrl, OnCheckNetwork onCheckNetwork)
        {
            mListener = onCheckNetwork;
            try
            {
                URL urlCon = new URL(certainUrl);
                //noinspection DataFlowIssue
                execute(urlCon.openConnection());
            }
            catch(IOException e)
            {
                onCheckNetwork.onInternet(false);
                Log.e(getClass().getName(), "Error checking internet connection", e);
            }
        }

        UrlCheck(OnCheckNetwork onCheckNetwork)
        {
            this("http://clients3.google.com/generate_204", onCheckNetwork);
        }

        @Override
        protected Boolean doInBackground(URLConnection... voids)
        {
            try
            {
                HttpURLConnection con = (HttpURLConnection) voids[0];
                con.setRequestProperty("User-Agent", "Android");
                con.setRequestProperty("Connection", "close");
                // Connect timeout is 1500 ms.
                con.setConnectTimeout(1500);
                con.connect();
                int code = con.getResponseCode();
                int lengthContent = con.getContentLength();
                // Passes only on status 204 with no body. getContentLength gives -1 when the
                // length is unknown, and that also counts as empty.
                return code == 204 && lengthContent <= 0;
            }
            catch(IOException e)
            {
                Log.e(getClass().getName(), "Error checking internet connection", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            super.onPostExecute(aBoolean);
            // onPostExecute runs on the main thread, so the listener hears the result there.
            mListener.onInternet(aBoolean);
        }
    }

    private static class UrlCheck2 extends OkAsyncQuery
    {
        private OnCheckNetwork mListener;

        UrlCheck2(String certainUrl, OnCheckNetwork onCheckNetwork)
        {
            mListener = onCheckNetwork;
            addHeaders(new Headers.Builder().add("User-Agent", "Android").add("Connection", "close"));
            // getQuery is called from the constructor, which is why isNetworkAvailable only
            // creates the object.
            getQuery(Uri.parse(certainUrl), false, 2);
        }

        UrlCheck2(OnCheckNetwork onCheckNetwork)
        {
            this("http://clients3.google.com/generate_204", onCheckNetwork);
        }

        @Override
        protected void onParse(ResponseBody body, String json, String md5, int requestCode)
        {
            // Reachable only when requestCode is 204 and the body text is null or empty; anything
            // else reports false.
            mListener.onInternet(requestCode == 204 && (json == null || json.isEmpty()));
        }

        @Override
        protected void onError(IOException e, int requestCode)
        {
            // Any I/O failure reports the internet as unreachable.
            mListener.onInternet(false);
        }
    }

    public interface OnCheckNetwork
    {
        void onInternet(boolean isConnect);
        void onNetwork(boolean isConnect);
    }
}
