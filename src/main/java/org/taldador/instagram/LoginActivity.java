/*
 * Shows Instagram's authorization page in a WebView and ends as soon as the page redirects to the
 * callback URL or fails to load. The caller gets the outcome as result extras: UserCode with the
 * authorization code, or Error with a message, which InstagramApp.onResult reads. The authorize
 * and callback URLs arrive as the BUNDLE_URL and BUNDLE_CALLBACK extras.
 */
package org.taldador.instagram;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class LoginActivity extends Activity {

	private TextView mTitle;
	private WebView mWebView;
	private ProgressDialog mSpinner;
	private String mUrl;
	private String mRedirect;
	protected static final String BUNDLE_URL = "INST_API_URL";
	protected static final String BUNDLE_CALLBACK = "CUSTOM_URL";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_web);


		Bundle extras = getIntent().getExtras();
		// Both extras must be present, otherwise the URLs stay null.
		if(extras != null && extras.containsKey(BUNDLE_URL) && extras.containsKey(BUNDLE_CALLBACK)) {
			mUrl = extras.getString(BUNDLE_URL);
			mRedirect = extras.getString(BUNDLE_CALLBACK);
		}


		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		mTitle = findViewById(R.id.title);
		mWebView = findViewById(R.id.login);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new OAuthWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Clears every WebView cookie, so the page does not see cookies stored by earlier loads.
		cookieManager.removeAllCookie();
	}


	private class OAuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A prefix match catches the callback with any query. For example, CB?code=abc puts
			// UserCode=abc, and returning true cancels the load.
			if (url.startsWith(mRedirect)) {
				// The callback carries either the code or, when authorization failed, an error.
				Uri uri = Uri.parse(url);

				Bundle bundle = new Bundle();
				if (uri.getQueryParameter("code") != null) {
					bundle.putString("UserCode", uri.getQueryParameter("code"));
				} else {
					bundle.putString("Error", uri.getQueryParameter("error"));
				}
				// RESULT_OK is used for both outcomes, so the caller tells them apart only by the
				// extras.
				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Bundle bundle = new Bundle();
			bundle.putString("Error", description);
			setResult(RESULT_OK, new Intent().putExtras(bundle));
			finish();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shown on every page start and dismissed on every finish, so each redirect inside the
			// flow shows it again.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			String title = view.getTitle();
			if (title != null && title.length() > 0) {
				mTitle.setText(title);
			}
			mSpinner.dismiss();
		}
	}
}
