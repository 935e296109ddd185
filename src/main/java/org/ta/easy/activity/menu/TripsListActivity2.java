/*
 * Shows two swipeable pages, a trip history list and a driver list, both filled from one
 * HistoryList request. initView builds the adapters, wires their click and menu listeners and
 * opens a progress dialog. getHistoryList then runs on every onStart and on each swipe refresh,
 * and each of its callbacks calls stopRefresh to close the dialog and the refresh spinner. A
 * tapped trip or its View menu item opens TripsActivity with that History, while the Order item
 * opens OrderActivity with the trip's roads. Tapping a driver shows a dialog chosen by whether the
 * driver is blocked.
 */
package org.ta.easy.activity.menu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.queries.api.HistoryList;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerDriversListAdapter;
import org.ta.easy.view.recycler.RecyclerHistoryListAdapter;
import org.ta.easy.view.widget.tabview.RangeView;

public class TripsListActivity2 extends BaseActivity {

    /**
     * Extra key under which the selected trip's roads are passed to OrderActivity.
     */
    public static final String BUNDLE_TRIPS_LIST = "TRIPS_ROADS_LIST";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The adapters hold the lists from the last successful response; their getData() is what the
     * click and menu positions index into.
     */
    private RecyclerHistoryListAdapter mTripsAdapter;
    private RecyclerDriversListAdapter mDriversAdapter;
    /**
     * Created and shown once in initView, so only the first load after onCreate shows it; later
     * loads from onStart or a swipe only drive the spinner.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, including a return from TripsActivity or OrderActivity, so the lists
        // are reloaded every time the activity becomes visible again.
        getHistoryList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the dialog and spinner when leaving the screen; stopRefresh checks each view's
        // state, so the later call from the request's callback does nothing extra.
        stopRefresh();
    }

    private void initView() {
        RangeView rangeView = findViewById(R.id.custom_view);
        // Tab titles in page order: index 0 is trips and index 1 is drivers, matching the two
        // setPageUpdate calls below.
        rangeView.setTabContent(new int[]{R.string.orders, R.string.drivers});

        mTripsAdapter = new RecyclerHistoryListAdapter(this);
        mDriversAdapter = new RecyclerDriversListAdapter(this);

        rangeView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}

            @Override
            public void onPageSelected(int i) {}

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        // Binds each page index to its adapter, its layout manager and the text shown when that
        // list is empty.
        rangeView.setPageUpdate(0, mTripsAdapter, mTripsAdapter.getLayoutManager(), R.string.no_ride_history);
        rangeView.setPageUpdate(1, mDriversAdapter, mDriversAdapter.getLayoutManager(), R.string.no_ride_history);

        mTripsAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position indexes the adapter's current data.
                getOpenSelectedOrder(mTripsAdapter.getData().get(position));
            }
        });

        mTripsAdapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener() {
            @Override
            public void onMenuItemClick(View menuItemView, int position, MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_view:
                        getOpenSelectedOrder(mTripsAdapter.getData().get(position));
                    break;
                    case R.id.menu_order:
                        Intent inOrderActivity = new Intent(getBaseContext(), OrderActivity.class);
                        // The cast assumes getRoads() returns an ArrayList at run time; any other
                        // List type would throw ClassCastException here.
                        inOrderActivity.putParcelableArrayListExtra(
                                BUNDLE_TRIPS_LIST,
                                (ArrayList<? extends Parcelable>) mTripsAdapter.getData().get(position).getRoads());
                        inOrderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(inOrderActivity);
                    break;
                }
            }
        });

        mDriversAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Blocked drivers get the dialog offering Unblock; all others get the one offering
                // Block.
                Driver driver = mDriversAdapter.getData().get(position);
                if(driver.isBlocked())
                    runAdminViewRequest(driver);
                else
                    runAdminBlockRequest(driver);
            }

            private void runAdminBlockRequest(Driver driver) {
                new AlertDialog.Builder(TripsListActivity2.this)
                        .setTitle("Blocked")
                        .setMessage(String.format("Driver id:%s is NOT blocked!", Integer.valueOf(driver.getId())))
                        .setPositiveButton("Block", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }

            private void runAdminViewRequest(Driver driver) {
                new AlertDialog.Builder(TripsListActivity2.this)
                        .setTitle("Blocked")
                        .setMessage(String.format("Driver id:%s is blocked!", Integer.valueOf(driver.getId())))
                        .setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The swipe layout is looked up by id and may be absent from the layout, so every use of
        // it is null-checked.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getHistoryList();
                }
            });
        }
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.update_ride_history));
        mProgressDialog.show();
    }

    /**
     * Can be called repeatedly and before any load: each step checks that its view exists and that
     * the dialog is still showing.
     */
    private void stopRefresh(){
        if(mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.cancel();

        if (mSwipeRefreshLayout != null)
        mSwipeRefreshLayout.setRefreshing(false);

        if(mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    private void getHistoryList(){
        new HistoryList(new HistoryList.OnHistoryListListener() {
            @Override
            public void onSuccess(List<History> historyList, List<Driver> driverList) {
                // The dialog is closed before the adapters are refilled; both lists come from the
                // same response, so the two pages reflect one load.
                stopRefresh();
                mTripsAdapter.setDataChanged(historyList);
                mDriversAdapter.setDataChanged(driverList);
            }

            @Override
            public void withoutHistory() {
                // An empty history leaves both adapters holding their previous data and only shows
                // a toast.
                Toasty.info(getBaseContext(), R.string.no_ride_history, Toast.LENGTH_SHORT).show();
                stopRefresh();
            }

            @Override
            public void onError(ServerFails serverFails) {
                // The failure is passed to getWhichOne with a context; the adapters keep their
                // previous data.
                serverFails.getWhichOne(getBaseContext());
                stopRefresh();
            }
        });
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_history_list2;
    }

    private void getOpenSelectedOrder(final History item) {
        final Intent inOrder = new Intent(getBaseContext(), TripsActivity.class);
        // Tracks that are too long are dropped before being passed in the intent
        final boolean exception = item.getTrack().size() > 5000;
        // Example: a track of 6000 points is emptied and TripsActivity receives
        // history_item_exception true; a track of exactly 5000 points is kept and the flag is
        // false.
        if (exception)
            item.getTrack().clear();
        inOrder.putExtra("history_item_exception", exception);
        // putExtra requires History to be Parcelable or Serializable; the flag lets the receiver
        // tell a dropped track from one that was empty.
        inOrder.putExtra("history_item", item);
        startActivity(inOrder);
    }
}
