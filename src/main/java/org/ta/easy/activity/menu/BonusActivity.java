/*
 * Shows the bonus balance, the limits on using bonuses and the history of operations. onCreate
 * only wires the views and the list adapter. The request is made in onStart, so the data is
 * fetched again each time the screen becomes visible, and each listener callback fills its own
 * part. All amounts go through one DecimalFormat.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.Bonus;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.Bonuses;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.RecyclerBonusesListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

/**
 * The customer's bonus account: balance, the limits of its use in an order and the history of
 * operations, all from one get_bonuses_list request made each time the screen shows.
 */
public class BonusActivity extends BaseActivity {

    private TextView mBalance, mLimits;
    private RecyclerBonusesListAdapter mAdapter;
    /**
     * "0.##" prints at most two decimals and drops trailing zeros: 12.0 shows as "12", 12.5 as
     * "12.5", and 3.456 rounds to "3.46".
     */
    private final DecimalFormat mFormat = new DecimalFormat("0.##");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBalance = findViewById(R.id.bonus_balance);
        mLimits = findViewById(R.id.bonus_limits);

        mAdapter = new RecyclerBonusesListAdapter(this);
        StatefulRecyclerView list = findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty_view));
        list.setLayoutManager(mAdapter.getLayoutManager());
        list.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart rather than onCreate, so returning from another screen fetches the
        // account again.
        new Bonuses(new Options(TaxiService.getInstance(), Customer.getInstance()), new Bonuses.OnBonusBalanceListener() {
            @Override
            public void onBalance(double balance) {
                mBalance.setText(getString(R.string.bonus_balance, mFormat.format(balance)));
            }

            @Override
            public void onLimits(double min, double max, boolean per) {
                // A max of 0 means no limit of its own (Bonuses passes 0 when it equals the balance).
                StringBuilder limits = new StringBuilder();
                // With min 50, max 30 and per true there are two lines, the minimum and then the
                // percent maximum; with min 0 and max 0 the text is empty and the view is hidden.
                if (min > 0) limits.append(getString(R.string.bonus_limit_min, mFormat.format(min)));
                if (max > 0) {
                    if (limits.length() > 0) limits.append('\n');
                    limits.append(getString(per ? R.string.bonus_limit_max_percent : R.string.bonus_limit_max, mFormat.format(max)));
                }
                mLimits.setText(limits);
                // GONE rather than INVISIBLE, so an empty limits view takes no space in the
                // layout.
                mLimits.setVisibility(limits.length() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onSuccessHistory(List<Bonus> history) {
                mAdapter.setDataChanged(history);
            }

            @Override
            public void onError(ServerFails error) {
                // On an error, the balance, limits and list keep whatever they showed before.
                error.getWhichOne(getBaseContext());
            }
        });
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_bonus;
    }
}
