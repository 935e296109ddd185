/*
 * Lets the rider rate the driver of a finished order and leave a comment, then returns to the
 * pick-up map. onCreate reads the order id from the intent. A missing or non-positive id leaves at
 * once through openMain; otherwise it builds the Evaluate payload, wires the views and asks
 * HistoryList for that order so the header can show the ride. Submitting runs evaluateDriver,
 * which checks the comment rule before sending EvaluateDriver. Success and Skip both go through
 * openMain, which clears the shared Order before restarting the map. initView must run before
 * evaluateDriver, since it sets the views and dialog that method uses.
 */
package org.ta.easy.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.aurelhubert.simpleratingbar.SimpleRatingBar;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.EvaluateDriver;
import org.ta.easy.queries.api.HistoryList;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.RideInfoInstanceView;

public class EvaluateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key under which callers pass the order id as an int.
     */
    public static final String BUNDLE_KEY_EVALUATE = "evaluate_order_id";
    private EditText comment;
    private ProgressDialog mProgressDialog;
    private SimpleRatingBar mRatingBar;
    /**
     * Request payload built once for the order id; rate and comment are set on it just before each
     * send, so a retry after an error reuses it.
     */
    private EvaluateDriver.Evaluate mEvaluate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays -1 when the extra is absent, so the check below sends the user back to the map
        // instead of rating an order with no id.
        int OrderId = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(BUNDLE_KEY_EVALUATE))
            OrderId = extras.getInt(BUNDLE_KEY_EVALUATE);

        if (OrderId > 0) {
            mEvaluate = new EvaluateDriver.Evaluate(OrderId);
            initView();
            final RideInfoInstanceView info = new RideInfoInstanceView(this);
            // Shows the empty placeholder while the history request is pending; only a non-empty
            // result swaps in the ride details.
            showHeaderContent(false);
            new HistoryList(OrderId, new HistoryList.OnHistoryListListener() {
                @Override
                public void onSuccess(List<History> historyList, List<Driver> mDriverList) {
                    if (historyList != null && historyList.size() > 0) {
                        showHeaderContent(true);
                        // Only the first history entry is shown; the driver list is not used here.
                        info.updateInfo(historyList.get(0));
                    } else showHeaderContent(false);
                }

                @Override
                public void withoutHistory() {
                    showHeaderContent(false);
                }

                @Override
                public void onError(ServerFails error) {
                    error.getWhichOne(getBaseContext());
                    showHeaderContent(false);
                }
            });
        } else openMain();


        findViewById(R.id.btnAction).setOnClickListener(this);
        findViewById(R.id.btnSkip).setOnClickListener(this);
    }

    private void showHeaderContent(boolean nowVisible) {
        // INVISIBLE rather than GONE keeps the space of both panels, so the layout does not jump
        // when they swap.
        LinearLayout ride = findViewById(R.id.ride_content);
        LinearLayout empty = findViewById(R.id.empty_content);
        if (nowVisible) {
            ride.setVisibility(View.VISIBLE);
            empty.setVisibility(View.INVISIBLE);
        } else {
            empty.setVisibility(View.VISIBLE);
            ride.setVisibility(View.INVISIBLE);
        }
    }

    private void initView() {
        comment = findViewById(R.id.comment);
        mRatingBar = findViewById(R.id.evaluate);

        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.send_evaluate));
    }

    public void evaluateDriver() {
        // The dialog is shown before validation, so the early exit below has to dismiss it again.
        mProgressDialog.show();

        int rate = mRatingBar.getRating();
        // Ratings below 4 require a comment. A rating of 3 with an empty field shows a hint,
        // focuses the field and sends nothing, while a rating of 4 or more is sent even with an
        // empty comment.
        if (rate < 4 && (comment.getText() == null || comment.getText().length() <= 0)) {
            //Message not fill text
            Toasty.info(this, R.string.leave_your_comment, Toast.LENGTH_LONG).show();
            comment.requestFocus();

            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            return;
        } else mEvaluate.setComment(comment.getText().toString());
        mEvaluate.setRate(rate);

        new EvaluateDriver(new Options(TaxiService.getInstance(), Customer.getInstance()), mEvaluate, new EvaluateDriver.OnEvaluateOrderListener() {
            @Override
            public void onSuccess(int OrderId, int rate, String comment) {
                if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
                openMain();
            }

            @Override
            public void onError(ServerFails error) {
                // The failure is handed to ServerFails with the context; the dialog is closed so
                // the user can press the button again.
                error.getWhichOne(getBaseContext());

                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }
        });
    }


    private void openMain() {
        // Clears the shared order so the next pick-up starts blank.
        Order.getInstance().cleanAll();

        Intent i = new Intent(getBaseContext(), MapAddressPickUp.class);
        // NEW_TASK with CLEAR_TASK drops this screen and everything beneath it, so Back from the
        // map cannot return to the rating.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAction:
                evaluateDriver();
                break;
            case R.id.btnSkip:
                // Skip leaves without sending any rating.
                openMain();
        }
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_evaluate;
    }
}
