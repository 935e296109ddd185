/*
 * Lists taxi services so the user can pick one. onCreate builds the list adapter and shows a
 * progress dialog, then hands the presenter either the passed service list or the passed map
 * position, which may be null. The presenter drives the screen back through the iTaxi.ActivityView
 * methods: it supplies the spinner adapters, refreshes the list and stops the dialog. A tap shows
 * the dialog again and asks the presenter to choose the tapped service.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.presenter.PresenterTaxiServiceListImp;
import org.ta.easy.presenter.iTaxi;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.RecyclerTaxiServiceListAdapter;

/**
 * The taxi service picker: the services filtered by country and city; a tap logs in to the
 * chosen one. Takes the list already loaded ("use_currently_loaded_service_list") or fetches it
 * for the position ("GoogleMapLatLngCoordinates").
 */
public class ActivityTaxiServiceList extends BaseActivity implements iTaxi.ActivityView {

    /**
     * Read in setDisplayHomeAsUpEnabled; when the key is absent the back arrow is shown.
     */
    public static final String BUNDLE_BACK_ARROW = "initialize_toolbar_back_arrow";
    public static final String BUNDLE_POSITION = "GoogleMapLatLngCoordinates";
    public static final String BUNDLE_SERVICES = "use_currently_loaded_service_list";

    private iTaxi.Presenter mPresenter;
    private RecyclerTaxiServiceListAdapter mAdapter;
    private Spinner mSpinnerCountry, mSpinnerCity;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSpinnerCountry = findViewById(R.id.spinner_country);
        mSpinnerCity = findViewById(R.id.spinner_city);

        mAdapter = new RecyclerTaxiServiceListAdapter(this, TaxiService.getInstance());
        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The dialog goes up before the choice starts; the presenter takes it down through
                // doStopProgressDialog.
                mProgressDialog.show();
                mPresenter.doChooseServiceFromList(mAdapter.getItem(position));
            }
        });
        RecyclerView list = findViewById(R.id.services_list);
        list.setLayoutManager(mAdapter.getLayoutManager());
        list.setAdapter(mAdapter);

        // Assigned after the click listener that uses it; that listener only runs on a tap, which
        // cannot arrive before onCreate returns.
        mProgressDialog = new ProgressDialog(this, R.style.DialogStyle);
        // A touch outside the dialog does not dismiss it while services load or a choice is made.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.services_loading));
        mProgressDialog.show();

        mPresenter = new PresenterTaxiServiceListImp(this);
        Bundle extras = getIntent().getExtras();
        // A passed list takes precedence and no server request is made for it.
        List<TaxiService> services = extras != null ? extras.<TaxiService>getParcelableArrayList(BUNDLE_SERVICES) : null;
        if (services != null) {
            mPresenter.doFillServices(services);
        } else {
            // With no extras, or no position in them, null is passed straight to the presenter.
            mPresenter.doFillServicesFromServer(extras != null ? extras.getParcelable(BUNDLE_POSITION) : null);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity goes away so the dialog's window does not outlive it.
        doStopProgressDialog();
        super.onDestroy();
    }

    @Override
    public void setSpinnerCity(ArrayAdapter<String> adapter, int count) {
        mSpinnerCity.setAdapter(adapter);
        // count - 1 selects the last entry: with 3 cities, index 2 is selected.
        mSpinnerCity.setSelection(count - 1);
    }

    @Override
    public Spinner getSpinnerCity() {
        return mSpinnerCity;
    }

    @Override
    public void setSpinnerCountry(ArrayAdapter<String> adapter, int count) {
        mSpinnerCountry.setAdapter(adapter);
        mSpinnerCountry.setSelection(count - 1);
    }

    @Override
    public Spinner getSpinnerCountry() {
        return mSpinnerCountry;
    }

    @Override
    public void doRefreshListServices(List<TaxiService> services) {
        // The services are copied into a new ArrayList, so the adapter does not share the caller's
        // list object.
        mAdapter.putServices(new ArrayList<>(services));
    }

    @Override
    public void doStopProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_taxi_service_list;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        Bundle extras = getIntent().getExtras();
        // Only an explicit false under BUNDLE_BACK_ARROW hides the arrow; missing extras or a
        // missing key both show it.
        return extras == null || extras.getBoolean(BUNDLE_BACK_ARROW, true);
    }
}
