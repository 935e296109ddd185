/*
 * Opens a payment page in a web view by POSTing the URL and body passed as extras, and reports the
 * outcome as a string in BUNDLE_RESULT. The page's script signals completion by calling
 * closeActivity on the TaxiAdminWFP interface, which returns WebPaySuccess; back navigation
 * returns WebPayFailed, both with RESULT_OK.
 */
package org.ta.easy.activity.menu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.view.CustomWebView;

public class WebPayCard extends BaseActivity {

    public static final String WAY_FOR_PAY_URL = "WFP_URL";
    public static final String WAY_FOR_PAY_POST = "WFP_POST";
    public static final String WAY_FOR_PAY_FAILED = "WebPayFailed";
    public static final String WAY_FOR_PAY_SUCCESS = "WebPaySuccess";

    public static final String BUNDLE_RESULT = "WFPayCardActivityResult";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = null, post = null;
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString(WAY_FOR_PAY_URL);
            post = extras.getString(WAY_FOR_PAY_POST);
        }
        // Both extras must be non-empty; otherwise nothing is loaded and the user can only leave
        // with back.
        if (url != null && !url.isEmpty() && post != null && !post.isEmpty()) {
            final CustomWebView wfp = findViewById(R.id.wfp);
            wfp.addJavascriptInterface(new WebInterface(this), "TaxiAdminWFP");
            // getBytes() encodes the body with the platform default charset.
            wfp.postUrl(url, post.getBytes());
        }
    }

    private void closeActivity() {
        setResult(Activity.RESULT_OK,
                new Intent().putExtra(BUNDLE_RESULT, WAY_FOR_PAY_SUCCESS));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK,
                new Intent().putExtra(BUNDLE_RESULT, WAY_FOR_PAY_FAILED));
        super.onBackPressed();
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_wfp_add_card;
    }

    class WebInterface extends ContextWrapper {

        WebInterface(Context base) {
            super(base);
        }

        @JavascriptInterface
        public void closeActivity() {
            WebPayCard.this.closeActivity();
        }
    }
}
