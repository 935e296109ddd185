/*
 * Starts the card-binding flow. The constructor fires WfpQuery with itself as listener. A
 * successful reply opens WebPayCard for a result, with the form URL and body as extras, and errors
 * are shown as a toast.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;

import es.dmoral.toasty.Toasty;

import org.ta.easy.activity.menu.WebPayCard;
import org.ta.easy.queries.api.utils.Options;

public class WfpSdkWrapper extends ContextWrapper implements WfpQuery.OnWfpTaskListener {

	/**
	 * Request code passed to startActivityForResult, for matching the WebPayCard result.
	 */
	public static final int REQUEST_CODE_OK = 7771;
	public Activity mActivity;

	public WfpSdkWrapper(Activity activity, Options options) {
		super(activity);
		mActivity = activity;
		new WfpQuery(options, this);
	}

	@Override
	public void onSuccess(String url, String body) {
		Intent intent = new Intent(this, WebPayCard.class)
				.putExtra("WFP_URL", url)
				.putExtra("WFP_POST", body);
		mActivity.startActivityForResult(intent, REQUEST_CODE_OK);
	}

	@Override
	public void onError(Exception e) {
		Toasty.error(this, e.getMessage()).show();
	}
}
