/*
 * Drives a Paystack payment for one order from an Activity. initPay sends a paystack PayOrder. If
 * the server says a card is still needed, the helper attaches the token given at construction to
 * the returned parameters and starts ViewPayCard for a result. The host Activity must pass its
 * onActivityResult calls to this helper's onActivityResult, which reads the card screen's boolean
 * outcome and reports completion or failure to the OnPaystackListener stored by initPay.
 */
package org.ta.easy.queries.payment.paystack;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.queries.api.utils.ServerFails;

public class PaystackHelper extends ContextWrapper
{
    private Activity mParent;
    private String responseToken = "";

    public PaystackHelper(Activity parent, String token)
    {
        // The wrapper's base context is the application context, while mParent is kept separately
        // so it can start activities for a result.
        super(parent.getApplicationContext());
        this.mParent = parent;
        this.responseToken = token;
    }

    public void initPay(int idOrder, OnPaystackListener listener)
    {
        // The listener is stored before the query is created, because the callbacks from
        // getListener read mListener when they fire.
        this.mListener = listener;
        new PayOrder(idOrder, getListener());
    }


    public String getResponseToken()
    {
        return responseToken;
    }

    public interface OnPaystackListener
    {
        void onProgress();

        void onComplete();

        void onPaymentFailed();
    }

    private PayOrder.OnPayListener getListener()
    {
        return new PayOrder.OnPayListener()
        {
            @Override
            public void onSuccess(boolean evaluate)
            {
                if(mListener != null)
                    mListener.onComplete();
            }

            @Override
            public void onCardEmpty(PaystackCustomParameter parameters)
            {
                if(mListener != null)
                    mListener.onProgress();
                // The parameters arrive with an empty token, so without this step isEmpty would
                // report them as empty.
                parameters.setToken(getResponseToken());
                callCard(parameters);
            }

            @Override
            public void onError(ServerFails err)
            {
                // The error's getWhichOne is given the base context, which is the application
                // context, before the listener hears of the failure.
                err.getWhichOne(getBaseContext());
                if(mListener != null)
                    mListener.onPaymentFailed();
            }
        };
    }

    private void callCard(PaystackCustomParameter parameters)
    {
        if (mParent != null)
        {
            // The launch goes through the parent Activity so that its onActivityResult receives
            // the outcome, while the Intent is built against this wrapper's application context;
            // the request code ViewPayCard.PAYSTACK_CODE_OK identifies the reply.
            mParent.startActivityForResult(new Intent(PaystackHelper.this, ViewPayCard.class).putExtra("THIS_IS_OUR_PAYSTACK_REQ", parameters), ViewPayCard.PAYSTACK_CODE_OK);
        }
    }

    /**
     * There is no result code parameter; the outcome comes only from the "PayCardActivityResult"
     * extra.
     */
    public void onActivityResult(int requestCode, Intent data)
    {
        if (requestCode == ViewPayCard.PAYSTACK_CODE_OK)
        {
            final Bundle bundle = data != null ? data.getExtras() : null;
            // A missing Intent, missing extras or a missing key produce no callback at all, so in
            // that case the listener never hears back.
            if (bundle != null && bundle.containsKey("PayCardActivityResult"))
            {
                final boolean success = bundle.getBoolean("PayCardActivityResult");
                if(success)
                {
                    if(mListener != null)
                        mListener.onComplete();
                }else
                {
                    if(mListener != null)
                        mListener.onPaymentFailed();
                }
            }
        }
    }

    /**
     * Replaced on each initPay call.
     */
    private OnPaystackListener mListener;
}
