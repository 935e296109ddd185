/*
 * Startup screen that picks the taxi service, then hands off to authorization or to the service
 * list. onCreate checks the network: without a network it opens NetControl, and without internet
 * it shows a red message. With internet it runs loadSettings and then the location permission
 * check. The permission result leads to detectPosition or straight to completeLoad, which asks
 * TaxiServices for the service list, with the position if one was found, and either chooses a
 * service or shows the picker. loadSettings must run before completeLoad, since it sets mServiceId
 * and mServiceIp, which completeLoad matches against.
 */
package org.ta.easy.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.CheckNetwork;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.widget.SnackBarMod;

public class Loader extends BaseAuthorizationActivity {

    private final String[] mPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * IP of the saved service; together with mServiceId it identifies the saved choice, and both
     * must match a listed service.
     */
    private String mServiceIp;
    /**
     * Saved service id from preferences; 0 means nothing was saved, and completeLoad then chooses
     * by list size.
     */
    private int mServiceId = 0;
    /**
     * Whether onSuccess writes the received list to the local database; cleared when the list came
     * from that database.
     */
    boolean saveCache = true;

    /**
     * Stays null when permission is denied or no last location is had, and is then passed as null
     * to TaxiServices and the picker.
     */
    private LatLng mClientCurrentPosition = null;


    @Override
    public void baseRegistrationLoad() {
        Intent i = new Intent(this, AuthPhoneActivity.class);
        // Passes the shared TaxiService instance to the phone authorization screen under this key.
        i.putExtra("NUMBER_PARAMS", TaxiService.getInstance());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void baseAuthorized() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.brand_name).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.build)).setText(String.format("ver %s", "2.51"));

        new CheckNetwork(this).isNetworkAvailable(false, new CheckNetwork.OnCheckNetwork() {
            @Override
            public void onNetwork(boolean isNetworkAvailable) {
                if (!isNetworkAvailable) {
                    // Request code 111 is matched in onActivityResult when NetControl returns.
                    startActivityForResult(new Intent(getBaseContext(), NetControl.class), 111);
                }
            }

            @Override
            public void onInternet(boolean isNetworkAvailable) {
                if (isNetworkAvailable) {
                    // Settings load first so the saved id and IP are known before the permission
                    // callbacks can reach completeLoad.
                    loadSettings();
                    getQueryPermission(mPermissions).getCheckPermission(Loader.this, getListener());
                } else new SnackBarMod(Loader.this).setDismissible()
                        .setBackground(Color.RED)
                        .setMessage(R.string.no_internet_connection)
                        .setDuration(5000)
                        .build().show(500);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 111) {
            Bundle extras = data.getExtras();
            // NetControl's cancel flag closes every activity of the app and ends the process; any
            // other OK result repeats the startup steps of onInternet.
            if (extras != null && extras.containsKey("InternetControlActivityCancel") && extras.getBoolean("InternetControlActivityCancel")) {
                ActivityCompat.finishAffinity(this);
                System.exit(0);
            } else {
                loadSettings();
                getQueryPermission(mPermissions).getCheckPermission(this, getListener());
            }
        }
    }

    private void completeLoad() {
        new TaxiServices(mClientCurrentPosition, new TaxiServices.OnTaxiServiceTaskListener() {

            @Override
            public void onSuccess(final List<TaxiService> list) {

                // Writes each company on a background thread, opening a BaseHelper per company;
                // the code below does not wait for it.
                if (saveCache) new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (TaxiService company : list) {
                            BaseHelper bd = new BaseHelper(getApplicationContext());
                            bd.addCompany(company.getContentValues());
                        }
                    }
                }).start();

                SharedPreferences sp = getPreferences();
                SharedPreferences.Editor edit = sp.edit();

                // Flags in preferences whether more than one service exists; with exactly one, its
                // phone format is stored too.
                edit.putBoolean("services", list.size() > 1);
                if (list.size() == 1)
                    edit.putString("phoneFormat", list.get(0).getPhoneFormat());


                if (mServiceId > 0) {
                    int id = -1;
                    for (int index = 0; index < list.size(); index++) {
                        TaxiService company = list.get(index);
                        // Both id and IP must match. A saved service whose id is still listed but
                        // whose IP changed counts as not found and opens the picker.
                        if (company.getId() == mServiceId && company.getIp().equals(mServiceIp)) {

                            edit.putString("protocol", company.getProtocol());
                            edit.putString("ip", company.getIp());

                            id = index;
                            break;
                        }
                    }
                    // Commits before switching the service, so the stored protocol and IP are in
                    // place for the authorization step.
                    edit.commit();
                    if (id >= 0) {
                        TaxiService.getInstance().changeTaxi(list.get(id));
                        Authorization();
                    } else {
                        // The saved service is not in the list, so the user chooses again from the
                        // list already loaded, which is passed along with the position.
                        Intent i = new Intent(Loader.this, ActivityTaxiServiceList.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("initialize_toolbar_back_arrow", false);
                        i.putExtra("GoogleMapLatLngCoordinates", mClientCurrentPosition);
                        i.putParcelableArrayListExtra("use_currently_loaded_service_list", (ArrayList<? extends android.os.Parcelable>) list);
                        startActivity(i);
                    }
                } else {
                    edit.commit();

                    // With no saved service, a single service is chosen automatically, several
                    // open the picker, and an empty list leaves this screen as it is.
                    if (list.size() == 1) {
                        TaxiService.getInstance().changeTaxi(list.get(0));
                        Authorization();
                    } else if (list.size() > 1) {
                        Intent i = new Intent(Loader.this, ActivityTaxiServiceList.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("initialize_toolbar_back_arrow", false);
                        i.putExtra("GoogleMapLatLngCoordinates", mClientCurrentPosition);
                        i.putParcelableArrayListExtra("use_currently_loaded_service_list", (ArrayList<? extends android.os.Parcelable>) list);
                        startActivity(i);
                    }
                }
            }

            @Override
            public void onError(ServerFails error) {
                Toasty.error(getBaseContext(), R.string.connection_services_fail, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCacheRead() {
                // Offers the cached companies first; an empty cache skips this and leaves the list
                // to the server result.
                BaseHelper bd = new BaseHelper(getApplicationContext());
                final List<TaxiService> list = bd.getCompanies();
                if (!list.isEmpty()) {
                    // Cleared before onSuccess so the cached list is not written back into the
                    // database it came from.
                    saveCache = false;
                    onSuccess(list);
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void detectPosition() {
        // The list loads without a position only when both permissions are denied. Either one is
        // enough to ask for a position.
        if (ActivityCompat.checkSelfPermission(this, mPermissions[0]) == PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission(this, mPermissions[1]) == PackageManager.PERMISSION_DENIED) {
            completeLoad();
            return;
        }

        FusedLocationProviderClient mLocClient = LocationServices.getFusedLocationProviderClient(this);
        // The last location may be null, or not be had, which leaves the position null.
        // completeLoad waits for this result.
        mLocClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                Location location = task.isSuccessful() ? task.getResult() : null;
                if (location != null)
                    mClientCurrentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                completeLoad();
            }
        });
    }

    private PermissionApplication.OnPermissionListener getListener() {
        return new PermissionApplication.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Granted leads to a position lookup; denied still loads the services, only
                // without a position.
                detectPosition();
            }

            @Override
            public void onPermissionDenied(String[] requestPermissions) {
                completeLoad();
            }
        };
    }


    private void loadSettings() {
        BaseHelper bd = new BaseHelper(getApplicationContext());


        SharedPreferences mPreferences = getPreferences();

        // Defaults of 0 and an empty IP mean that no service was saved before.
        mServiceId = mPreferences.getInt("id", 0);
        mServiceIp = mPreferences.getString("ip", "");

        TaxiService taxi = bd.getCompanies(mServiceId);

        // Sets the shared TaxiService and, below, the shared Customer from the local database
        // before any server call.
        TaxiService.getInstance().changeTaxi(taxi);

        final Customer customer = bd.getCustomer(mServiceId);
        Customer customerNew = customer;
        // When the stored customer for this service is not known, BaseHelper rebuilds one from the
        // preferences.
        if (!customer.isCustomerKnown())
            customerNew = bd.addExistUser(mPreferences);

        Customer.getInstance().changeClient(customerNew);
    }


    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_preloader;
    }
}
