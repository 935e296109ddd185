/*
 * Lets the user pick an address and returns it to the caller as an AddressPush under BUNDLE_RESULT
 * with RESULT_OK. On start the list shows either the service's top origins or its top
 * destinations, depending on the item extra. It then asks the presenter for places near the passed
 * map position, which arrive through fillNearestPlaces and are appended. Text typed into the field
 * drives presenter searches, and Enter triggers a geocode search. Tapping an entry resolves it
 * through a Google place lookup, returns it directly when it has coordinates, or copies its text
 * into the search field.
 */
package org.ta.easy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.autocomplete.PresenterAutoComplete;
import org.ta.easy.autocomplete.iAutoComplete;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.GoogleGeoByPlace;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.RecyclerAutocompleteAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class AutoCompleteAddress extends BaseActivity implements iAutoComplete.ActivityView {
    public static final String BUNDLE_KEY_ADDRESS_ITEM = "AutoCompleteAddressItem";
    public static final String BUNDLE_KEY_TEMP_ORDER = "CurrentTempSelectedAddress";
    public static final String BUNDLE_RESULT = "AutoCompleteAddressResult";
    public static final int REQUEST_CODE_OK = 777;
    private RecyclerAutocompleteAdapter mAdapter;
    private EditText mSearchText;
    /**
     * Source list built from top orders plus nearby places; fillList copies it into points.
     */
    private List<AddressPush> list = new ArrayList<>();
    /**
     * Data handed to the adapter, so click positions index into it; after each fillList it mirrors
     * list entry for entry.
     */
    private List<AddressPush> points = new ArrayList<AddressPush>();
    private boolean allowSearch = true;
    private LatLng mCurrentPosition;
    /**
     * Value 1 selects the top origins; any other value, including the default 0 when the extra is
     * missing, selects the top destinations.
     */
    private int item;
    private iAutoComplete.Presenter autoComplete;
    /**
     * Timer ticks counted while searching is paused; the second tick re-allows search.
     */
    private int countAllowSearch = 0;
    private Timer timer;
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AddressPush mCurrentSelected = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(BUNDLE_KEY_ADDRESS_ITEM)) {
                item = extras.getInt(BUNDLE_KEY_ADDRESS_ITEM);
            }
            if (extras.containsKey("GoogleMapLatLngCoordinates")) {
                mCurrentPosition = extras.getParcelable("GoogleMapLatLngCoordinates");
            }
            if (extras.containsKey(BUNDLE_KEY_TEMP_ORDER)) {
                mCurrentSelected = extras.getParcelable(BUNDLE_KEY_TEMP_ORDER);
            }
        }

        // The previously selected address may be null when the caller didn't pass one.
        autoComplete = new PresenterAutoComplete(this, getCurrentSettings(), mCurrentSelected);
        initTextViewSearch();
        mSearchText.requestFocus();

        progressbar = findViewById(R.id.progressbar);

        mAdapter = new RecyclerAutocompleteAdapter(this);
        StatefulRecyclerView mPreviews = findViewById(R.id.list);
        mPreviews.setEmptyView(findViewById(R.id.empty_view));
        mPreviews.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));
        mPreviews.setLayoutManager(mAdapter.getLayoutManager());
        mPreviews.setAdapter(mAdapter);

        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View v, final int position) {
                final AddressPush address = points.get(position);
                Log.i(TAG, "GoogleMaps onItemClick Latitude: " + address.getLatitude() + " Longitude: " + address.getLongitude());
                // With a Google map and service autocomplete off, entries lack coordinates and
                // must be looked up by place. The empty onError leaves the screen open when the
                // lookup fails.
                if (getCurrentSettings().getMapType().isGoogle() && !getCurrentSettings().isServiceAutoComplete()) {
                    new GoogleGeoByPlace(getCurrentSettings(), list.get(position), new GoogleGeoByPlace.OnRequestListener() {
                        @Override
                        public void onSuccess(AddressPush result) {
                            setActionDone(result);
                        }

                        @Override
                        public void onError(ServerFails message) {
                        }
                    });
                } else if (address.getLatitude() != 0.0 || address.getLongitude() != 0.0) {
                    setActionDone(address);
                } else {
                    // Puts "City, address" into the field with the cursor at the end; the text
                    // watcher then reruns the search on it.
                    String one = String.format("%s, %s", TaxiService.getInstance().getCity(), address.getOneStr());
                    mSearchText.setText(one);
                    mSearchText.setSelection(one.length());
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the default list is rebuilt after the screen returns from the
        // background.
        startAddresses();
    }

    private void initTextViewSearch() {
        mSearchText = findViewById(R.id.autoCompleteTextView1);
        // The "City, " prefix prefills the field and is passed to searchByGeoCode alongside the
        // typed text.
        final String beforeSearch = String.format("%s, ", TaxiService.getInstance().getCity());
        mSearchText.setText(beforeSearch);
        mSearchText.setSelection(beforeSearch.length());

        timer = new Timer();
        // The task fires once, 500 ms after scheduling, and moves to the UI thread because it
        // reads the field and calls the presenter. It searches only if more than two characters
        // are present.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "checkautocomplete schedule timer");
                        if (!allowSearch) {
                            countAllowSearch++;
                            if (countAllowSearch == 2) {
                                countAllowSearch = 0;
                                allowSearch = true;
                                if (mSearchText.getText().length() > 2) {
                                    autoComplete.search(String.valueOf(mSearchText.getText()));
                                }
                            }
                        }
                    }
                });
            }
        }, 500);

        mSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only on ACTION_UP handles one Enter press once rather than on both key
                // down and key up. Returning true consumes the key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    autoComplete.searchByGeoCode(String.valueOf(mSearchText.getText()), beforeSearch);
                    return true;
                }
                return false;
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field stops any search, restores the default list and hides the
                // loader.
                if (s.length() == 0 || s.toString().isEmpty()) {
                    autoComplete.stopSearch();
                    startAddresses();
                    showLoader(false);
                } else {
                    Log.i(TAG, "checkautocomplete autoComplete.search0:" + s.toString());
                    if (!allowSearch) {
                        Log.i(TAG, "checkautocomplete if(!allowSearch) {");
                        autoComplete.stopSearch();
                    } else {
                        // Text ending in a space is skipped, so the prefilled "City, " triggers no
                        // search, and so does text shorter than 3 characters.
                        if (s.length() > 0 && s.charAt(s.length() - 1) == ' ') {
                            return;
                        }
                        if (s.length() < 3) {
                            return;
                        }
                        Log.i(TAG, "checkautocomplete autoComplete.search:" + s.toString());
                        autoComplete.search(s.toString());
                    }
                }
            }
        });
    }

    /**
     * Clears, loads the top entries for the chosen direction, shows them, then asks for nearby
     * places, which are appended after them.
     */
    private void startAddresses() {
        clearList();
        if (item == 1) {
            list.addAll(TaxiService.getInstance().getTopOrders());
        } else {
            list.addAll(TaxiService.getInstance().getTopOrdersTo());
        }
        fillList(list);
        autoComplete.nearestPlaces(mCurrentPosition);
    }

    @Override
    public void fillNearestPlaces(List<AddressPush> points) {
        Log.i(TAG, "fillNearestPlaces incoming from map service: " + points.toString());
        // Appended rather than replaced, so the top orders stay first in the list.
        list.addAll(points);
        fillList(list);
    }

    @Override
    public void clearList() {
        // Only the source list is emptied; the adapter keeps its copy in points until the next
        // fillList.
        list.clear();
        mAdapter.notifyDataSetChanged();
    }

    private void fillList(List<AddressPush> points) {
        // Points is filled with a copy, so later changes to list don't reach the adapter until
        // fillList runs again.
        this.points.clear();
        Log.i(TAG, "autocomplete VIEW<<<");
        this.points.addAll(points);
        mAdapter.setDataChanged(this.points);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLoader(boolean flag) {
        progressbar.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActionDone(AddressPush result) {
        Log.i(TAG, result + " ");
        // A null result is ignored and the screen stays open for another choice.
        if (result != null) {
            setResult(Activity.RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, result));
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is created only in onCreate, so after a stop it is not restarted by a later
        // onStart.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_auto_complite_address2;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }
}
