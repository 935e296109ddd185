/*
 * Runs the Instagram OAuth sign-in in three steps. getOpenWebAuth gives an intent for
 * LoginActivity with the authorize URL, and the caller passes that activity's result to onResult,
 * which starts a background POST that exchanges the code for a token. Each background thread
 * reports through a main-looper handler, which chains the token step into a GET for the user's
 * profile and finally hands the filled Session to the listener. The listener must be set before
 * onResult, and one progress dialog spans both network steps.
 */
package org.taldador.instagram;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class InstagramApp extends ContextWrapper {

	private OAuthAuthenticationListener mListener;
	private ProgressDialog mProgress;
	private String mAuthUrl;
	private String mClientId;
	private String mClientSecret;
	private String mCallbackUrl;
	private Session mSession;
	private static final String TOKEN_URL = "https://api.instagram.com/oauth/access_token";
	private static final String API_URL = "https://api.instagram.com/v1";
	private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";

	private Handler mHandler;
	/**
	 * Message codes: WHAT_FETCH_INFO follows a token success, WHAT_FINALIZE follows a profile
	 * success, and WHAT_ERROR follows either failure.
	 */
	private static final int WHAT_FINALIZE = 0;
	private static final int WHAT_ERROR = 1;
	private static final int WHAT_FETCH_INFO = 2;


	public InstagramApp(Context context, String clientId, String clientSecret,
			String callbackUrl) {
		super(context);
		// Bound to the main looper so the dialog and the listener are touched on the UI thread,
		// while the network work runs on plain threads.
		mHandler = new ManageHandler(Looper.getMainLooper(), this);
		mClientId = clientId;
		mClientSecret = clientSecret;
		mCallbackUrl = callbackUrl;

		Uri authUrl = Uri.parse(AUTH_URL);
		// Builds the authorize URL, for example
		// AUTH_URL?client_id=ID&redirect_uri=CB&response_type=code&scope=..., with the builder
		// percent-encoding each value.
		authUrl = authUrl.buildUpon().appendQueryParameter("client_id", mClientId)
				.appendQueryParameter("redirect_uri", mCallbackUrl).appendQueryParameter("response_type", "code")
				.appendQueryParameter("scope", "basic likes comments relationships").build();

		mAuthUrl = authUrl.toString();

		// The dialog is created on the passed context, not on this wrapper, and the user cannot
		// dismiss it.
		mProgress = new ProgressDialog(context);
		mProgress.setCancelable(false);
	}

	public Intent getOpenWebAuth() {
		Intent intent = new Intent(getBaseContext(), LoginActivity.class);
		intent.putExtra(LoginActivity.BUNDLE_URL, mAuthUrl);
		intent.putExtra(LoginActivity.BUNDLE_CALLBACK, mCallbackUrl);
		return intent;
	}

	/**
	 * Reads the extras LoginActivity sets. A code starts the token exchange, an error goes
	 * straight to onFail, and a null intent or missing extras do nothing.
	 */
	public void onResult(Intent intent) {
		Bundle bundle = (intent != null) ? intent.getExtras() : null;
		if (bundle != null) {
			if (bundle.get("UserCode") != null) {
				getAccessToken(bundle.getString("UserCode"));
			} else if (bundle.get("Error") != null) {
				String mError = bundle.getString("Error");
				mListener.onFail(new Exception(String.format("Authorization failed with: %s", mError)));
			}
		}
	}

	private void getAccessToken(final String code) {
		mProgress.setMessage("Getting access token ...");
		mProgress.show();
		new Thread() {
			@Override
			public void run() {

				// Starts as success, so a clean exchange makes the handler go on to the profile
				// fetch.
				int what = WHAT_FETCH_INFO;
				try {
					URL url = new URL(TOKEN_URL);
					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setReadTimeout(10000);
					urlConnection.setConnectTimeout(15000);
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);

					Uri.Builder builder = new Uri.Builder()
							.appendQueryParameter("client_id", mClientId)
							.appendQueryParameter("client_secret", mClientSecret)
							.appendQueryParameter("grant_type", "authorization_code")
							.appendQueryParameter("redirect_uri", mCallbackUrl)
							.appendQueryParameter("code", code);
					// A form-encoded body such as
					// client_id=ID&client_secret=S&grant_type=authorization_code&..., written as
					// UTF-8 to the POST stream.
					String query = builder.build().getEncodedQuery();

					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, Charset.forName("UTF-8")));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();

					urlConnection.connect();

					String mResponse = streamToString(urlConnection.getInputStream());
					// Read by the next step only after the handler message below has been
					// delivered.
					mSession = new Session(new JSONObject(mResponse));
				} catch (Exception ex) {
					what = WHAT_ERROR;
					ex.printStackTrace();
				}
				mHandler.sendMessage(mHandler.obtainMessage(what, 1, 0));
			}
		}.start();
	}

	private void fetchUserName() {
		// Only the message changes. The dialog shown by getAccessToken stays open until the
		// handler dismisses it.
		mProgress.setMessage("Finalizing ...");

		new Thread() {
			@Override
			public void run() {

				int what = WHAT_FINALIZE;
				try {
					// Requests API_URL/users/{id}?access_token=TOKEN, using the id and token that
					// the token step stored in mSession.
					Uri.Builder builder = Uri.parse(API_URL).buildUpon()
							.appendEncodedPath("users")
							.appendEncodedPath(mSession.getId())
							.appendQueryParameter("access_token", mSession.getToken());
					Uri uri = builder.build();

					URL url = new URL(uri.toString());
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.connect();

					String response = streamToString(urlConnection.getInputStream());
					mSession.setValue(new JSONObject(response));
				} catch (Exception ex) {
					ex.printStackTrace();
					what = WHAT_ERROR;
				}
				mHandler.sendMessage(mHandler.obtainMessage(what, 2, 0));
			}
		}.start();
	}

	public void setListener(OAuthAuthenticationListener listener) {
		mListener = listener;
	}


	public interface OAuthAuthenticationListener {
		void onSuccess(Session session);

		void onFail(Exception error);
	}

	/**
	 * Joins all lines without separators, which is enough for a single JSON document. A null
	 * stream gives an empty string, and the stream is closed even if reading fails.
	 */
	private String streamToString(InputStream is) throws IOException {
		String str = "";
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
			} finally {
				is.close();
			}
			str = sb.toString();
		}
		return str;
	}

	private static class ManageHandler extends Handler {
		private final WeakReference<InstagramApp> appReference;

		ManageHandler(final Looper looper, final InstagramApp instagramApp) {
			super(looper);
			appReference = new WeakReference<InstagramApp>(instagramApp);
		}

		@Override
		public void handleMessage(Message msg) {
			// The app is held weakly, so if it has been collected the queued result is dropped.
			final InstagramApp instagramApp = appReference.get();
			if (instagramApp == null) {
				return;
			}
			// arg1 tells which step failed: 1 = access token, 2 = user information
			switch (msg.what) {
				case WHAT_FETCH_INFO:
					// The second network step starts, from the UI thread, only after the first one
					// has succeeded.
					instagramApp.fetchUserName();
					break;
				case WHAT_FINALIZE:
					instagramApp.mProgress.dismiss();
					instagramApp.mListener.onSuccess(instagramApp.mSession);
					break;
				case WHAT_ERROR:
					instagramApp.mProgress.dismiss();
					if (msg.arg1 == 1) {
						instagramApp.mListener.onFail(new Exception("Failed to get access token"));
					} else if (msg.arg1 == 2) {
						instagramApp.mListener.onFail(new Exception("Failed to get user information"));
					}
					break;
			}
		}
	}
}
