/*
 * WebView that configures itself when built. It uses a hardware layer and focus in touch mode, and
 * turns on JavaScript with automatic window opening, DOM storage, database, app cache and
 * geolocation. From Lollipop it also allows mixed content in compatibility mode and accepts
 * third-party cookies. It installs its own WebViewClient. destroy stops loading and blanks the
 * page before the framework teardown. Saved state wraps the superclass state in a Bundle under one
 * key, which restore unwraps.
 */
package org.ta.easy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

public class CustomWebView extends WebView {
    /**
     * The same key must be used by onSaveInstanceState and onRestoreInstanceState, or restore
     * passes null to the superclass.
     */
    private static final String SAVED_SUPER_STATE = "SUPER_STATE";

    public CustomWebView(Context context) {
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain here, so init runs exactly once per instance, whichever
     * constructor layout inflation uses.
     */
    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
        WebSettings webSettings = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }
        setWebViewClient(new ClientWebView());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(true);
    }

    private class ClientWebView extends WebViewClient {
        private boolean isInternalUrl(String url) {
            if (TextUtils.isEmpty(url)) return false;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (isInternalUrl(url)) return;
            super.onLoadResource(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return isInternalUrl(url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void destroy() {
        onDestroy();
        super.destroy();
    }

    /**
     * Runs before super.destroy. It drops the hardware layer, stops any load and switches to
     * about:blank. Any exception is printed and swallowed, so destroy still reaches the
     * superclass.
     */
    private void onDestroy() {
        setLayerType(LAYER_TYPE_NONE, null);
        try {
            stopLoading();
            loadUrl("about:blank");
        } catch (Exception e) {
            /* unknown error */
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public Parcelable onSaveInstanceState() {
        // Wrapping the state in a Bundle lets onRestoreInstanceState recognise its own format and
        // pass the inner state back up.
        final Bundle bundle = new Bundle();
        bundle.putParcelable(SAVED_SUPER_STATE, super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle goes to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable(SAVED_SUPER_STATE);
        }
        super.onRestoreInstanceState(state);
    }
}
