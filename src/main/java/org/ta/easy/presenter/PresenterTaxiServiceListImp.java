/*
 * Shows the list of taxi services, lets the user narrow it with country and city spinners, and
 * routes the user onward once a service is picked. doFillServicesFromServer requests services and
 * hands them, or cached database rows, to doFillServices, which keeps a full copy in savelist and
 * a working copy in list and rebuilds the spinner option lists. A country selection resets list
 * from savelist and narrows both the cities and the services; a city selection re-applies the
 * country filter and then narrows by city. doChooseServiceFromList makes the chosen service
 * current, resolves its customer and runs authorization, whose callbacks store settings and open
 * the next screen.
 */
package org.ta.easy.presenter;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.AuthPhoneActivity;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.MapPendingOrder;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.activity.ProfileEdit;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.Authorization;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;

public class PresenterTaxiServiceListImp extends ContextWrapper implements iTaxi.Presenter{
    /**
     * Same object as the wrapped base context; it receives refreshed lists and owns both spinners.
     */
    private iTaxi.ActivityView mActivityView;
    /**
     * Working list shown to the user; the spinner listeners filter it in place.
     */
    private List<TaxiService> list = new ArrayList<>();
    /**
     * Full result of the last fill; filters rebuild list from it and never change it.
     */
    private List<TaxiService> savelist = new ArrayList<>();
    /**
     * Spinner options; after each rebuild the hint string is appended last, and the listeners
     * treat the last index as "all".
     */
    private List<String> country = new ArrayList<>();
    private List<String> city = new ArrayList<>();
    private ArrayAdapter<String> adapterCity;
    /**
     * Index reported by the country spinner; stays 0 until the spinner reports a selection.
     */
    private int countryPosition;

    /**
     * Requested by checkLocationPermission under PERMISSION_REQUEST; the answer is delivered to
     * the activity, not to this class.
     */
    private final String[] mPermissions = new String[]{
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final int PERMISSION_REQUEST = 1717;

    /**
     * The activity serves as the context for resources, preferences and startActivity, and also as
     * the view.
     */
    public PresenterTaxiServiceListImp(ActivityTaxiServiceList activityTaxiServiceList) {
        super(activityTaxiServiceList);
        mActivityView = activityTaxiServiceList;
    }

    /** Checking for unique items before adding. */
    private void updateCityAndCountryAdapter(){
        // Matching is case-insensitive and keeps the first spelling seen, so "Kyiv" followed by
        // "kyiv" gives a single entry.
        for (TaxiService service : list) {
            if(!checkExisting(service.getCity(), city)) city.add(service.getCity());
            if(!checkExisting(service.getCountry(), country)) country.add(service.getCountry());
        }
        Collections.sort(city);
        Collections.sort(country);
        // The hints are added after sorting so they end up last, where the listeners look for the
        // "all" choice.
        country.add(getString(R.string.hint_c_country));
        city.add(getString(R.string.hint_c_city));
    }

    /**
     * Linear scan comparing lowercased strings; returns false for an empty list.
     */
    private boolean checkExisting(String newItem, List<String> list){
        for (String item : list) {
            if(newItem.toLowerCase().equals(item.toLowerCase())) return true;
        }
        return false;
    }

    private void initSpinnerCity() {
        // The adapter is backed by the city list itself, so in-place edits to city appear after
        // notifyDataSetChanged.
        adapterCity = new ArrayAdapter<>(getBaseContext(),
                android.R.layout.simple_spinner_item, city);
        adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mActivityView.setSpinnerCity(adapterCity, city.size());//select all

        mActivityView.getSpinnerCity().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                if (selectedItemPosition >= 0 && selectedItemPosition < city.size()) {
                    // Restores list from savelist and the country filter before filtering by city;
                    // without it a second city choice would filter an already narrowed list, e.g.
                    // choosing city A and then city B would leave nothing.
                    selectCountry();

                    // Last entry means every city: the country-filtered list stays as it is, and
                    // selectCountry has already refreshed the view.
                    if(city.size()-1 == selectedItemPosition) return;//show all clients

                    // Copied first because list is cleared and refilled from the copy.
                    List<TaxiService> unfiltered = new ArrayList<>(list);
                    list.clear();
                    for (TaxiService client : unfiltered) {
                        if (client.getCity().toLowerCase().equals(city.get(selectedItemPosition).toLowerCase())){
                            list.add(client);
                        }
                    }
                    mActivityView.doRefreshListServices(list);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

        adapterCity.notifyDataSetChanged();
    }

    private void initSpinnerCountryAdapter(){
        ArrayAdapter<String> adapterCountry = new ArrayAdapter<>(getBaseContext(),
                android.R.layout.simple_spinner_item, country);
        adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Unlike the city adapter, this one is not kept in a field; only its listener stays
        // attached.
        mActivityView.setSpinnerCountry(adapterCountry, country.size());

        mActivityView.getSpinnerCountry().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,View itemSelected, int selectedItemPosition,long selectedId) {
                // Stored so that city selections can re-apply the same country filter.
                countryPosition = selectedItemPosition;
                selectCountry();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}

        });

        adapterCountry.notifyDataSetChanged();
    }

    private void selectCountry() {
        // Every call starts from the full set, so country changes never compound.
        list.clear();//All taxi services from base
        list.addAll(savelist);

        // With country = [France, Spain, hint], position 2 shows every service; positions 0 and 1
        // filter by that country.
        if (countryPosition == country.size() - 1) {//Last item should be "All Countries"
            list.clear();
            list.addAll(savelist);
            mActivityView.doRefreshListServices(list);
        } else {
            if (countryPosition >= 0 && countryPosition < country.size()) {
                refreshByFilterCountry(country.get(countryPosition));
            }
        }
    }

    private void refreshByFilterCountry(String countryName){
        // Rebuilds the city options from the services of this country only, so the city spinner
        // offers cities that can still match.
        city.clear();
        for (TaxiService client : list) {
            if (client.getCountry().toLowerCase().equals(countryName.toLowerCase())) {
                city.add(client.getCity());
            }
        }
        city.add(getString(R.string.hint_c_city));//Set Item City All

        // The LinkedHashSet drops exact duplicates and keeps first-seen order, so [Lyon, Paris,
        // Lyon, hint] becomes [Lyon, Paris, hint]; unlike checkExisting this match is
        // case-sensitive and the result is not sorted.
        LinkedHashSet<String> hashSet = new LinkedHashSet<>(city);
        city.clear();
        city.addAll(hashSet);
        adapterCity.notifyDataSetChanged();

        // Copy taken because list is cleared and refilled while the copy is read.
        List<TaxiService> unfiltered = new ArrayList<>(list);
        list.clear();

        for (TaxiService client : unfiltered) {//Shows Selected Country
            if (client.getCountry().toLowerCase().equals(countryName.toLowerCase())) {
                list.add(client);
            }
        }
        mActivityView.doRefreshListServices(list);
    }

    private void updateFilterSpinners() {
        // Option lists are filled before the adapters that display them are created.
        updateCityAndCountryAdapter();
        initSpinnerCountryAdapter();
        initSpinnerCity();
    }

    @Override
    public void doFillServicesFromServer(LatLng latLng) {
        // Spinners are built from the current lists before the request; the results arrive later
        // through the listener.
        updateFilterSpinners();

        new TaxiServices(latLng, new TaxiServices.OnTaxiServiceTaskListener() {
            @Override
            public void onSuccess(List<TaxiService> apiServices) {
                doFillServices(apiServices);
            }

            @Override
            public void onError(ServerFails error) {
                // A server error only closes the progress dialog; the list and spinners stay as
                // they were.
                mActivityView.doStopProgressDialog();
            }
            @Override
            public void onCacheRead() {
                List<TaxiService> dbServices = new BaseHelper(getApplicationContext()).getCompanies();
                // Cached services replace the list only when the database holds at least one.
                if (!dbServices.isEmpty()) {
                    doFillServices(dbServices);
                }
            }
        });
    }

    @Override public void doFillServices(List<TaxiService> apiServices){
                // Both copies take the new services, so filters and the "all" choices work from
                // this set.
                savelist.clear();
                savelist.addAll(apiServices);
                list.clear();
                list.addAll(apiServices);
                mActivityView.doRefreshListServices(apiServices);
                mActivityView.doStopProgressDialog();

                // Cleared first so that the rebuild does not keep old entries or add a second pair
                // of hints.
                city.clear();//Clear Old lists
                country.clear();
                updateFilterSpinners();

        SharedPreferences settingsPrefs = getSharedPreferences("settingService", MODE_PRIVATE);
        // Stores whether there is a real choice of services: one service stores false, two or more
        // store true.
        settingsPrefs.edit().putBoolean("services", apiServices.size() > 1).apply();
    }

    @Override
    public void doChooseServiceFromList(TaxiService service) {
        // The choice becomes the shared current service, and the authorization callbacks below
        // read and update it.
        TaxiService.getInstance().changeTaxi(service);

        SharedPreferences prefServers = getSharedPreferences("settingService",MODE_PRIVATE);
        BaseHelper baseHelper = new BaseHelper(getApplicationContext());
        Customer client = baseHelper.getCustomer(service.getId());
        // When no known customer is stored for this service id, addExistUser builds one from the
        // stored preferences.
        Customer knownClient = !client.isCustomerKnown() ? baseHelper.addExistUser(prefServers) : client;
        Customer.getInstance().changeClient(knownClient);

        // Value stored under "messages"; it is null when nothing was stored.
        String instanceId = prefServers.getString("messages", null);
        new Authorization(instanceId, new Authorization.OnAuthorizeTaskListener() {
            @Override
            public void onSuccess(Order orderPending, boolean hasUnPaid) {
                mActivityView.doStopProgressDialog();
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());

                // No unpaid order opens the map; otherwise the pending order is passed to the
                // pending-order screen.
                if(!hasUnPaid) mapsLoad();
                else waitOrderLoad(orderPending);
            }

            @Override
            public void onProfileEmpty(Requirements requirements, Customer customer) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());

                Intent postAuthIntent = new Intent(getBaseContext(), ProfileEdit.class);
                postAuthIntent.putExtra("USER_PROFILE_FIELDS", requirements).putExtra("USER_PROFILE_DATA", customer);
                postAuthIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(postAuthIntent);
            }

            @Override
            public void onServiceTariffs(TaxiServiceTariffs main_tariffs) {
                // Tariffs are kept both in the current service and in the local database.
                TaxiService.getInstance().setTariffsList(main_tariffs);
                new BaseHelper(getApplicationContext()).addSettings(main_tariffs.getContentValues());
            }

            @Override
            public void onTopOrders(List<AddressPush> from, List<AddressPush> to) {
                TaxiService.getInstance().setTopOrders(from);
                TaxiService.getInstance().setTopOrdersTo(to);
            }

            @Override
            public void onServiceSettings(LatLng latLng, TaxiServiceSettings settings, double measure, String currency, boolean fastPayment) {
                if(latLng!= null) TaxiService.getInstance().setLatLng(latLng);
                TaxiService.getInstance().setCurrency(currency);
                TaxiService.getInstance().setCashless(fastPayment);
                // Values strictly between 0.5 and 1.01 select kilometres: 1.0 gives km, while 0.5
                // or 1.609 give miles.
                int measureUnit = (measure >0.5 && measure <1.01) ? R.string.measure_km : R.string.measure_mile;//kilometers or not
                TaxiService.getInstance().setMeasure(measureUnit);
                // The cast holds because the view is the activity passed to the constructor.
                TaxiService.getInstance().setSettings(settings, (Activity) mActivityView);
            }

            @Override
            public void onServiceInfo(TaxiServiceInfo info) {
                new BaseHelper(getApplicationContext()).addSettings(info.getContentValues());
            }

            @Override
            public void onUnPaid(Order unpaidOrder) { openPaymentActivity(unpaidOrder); }

            @Override
            public void onUnRated(int orderId) {
                mActivityView.doStopProgressDialog();
                startActivity(new Intent(getBaseContext(), EvaluateActivity.class).putExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, orderId));
            }

            @Override
            public void onError(ServerFails errorOnLoad) {
                errorOnLoad.getWhichOne(getBaseContext());
                mActivityView.doStopProgressDialog();
            }

            @Override
            public void onNotAuthorized(String params, String errorPhone) {
                // An empty string is handled like null, so the phone screen opens without an error
                // number.
                if(params != null && !params.isEmpty())
                    registrationLoad(params);
                else
                    registrationLoad(null);
            }

            @Override
            public void onComplete() {}
        });
    }

    private void saveTaxiServicesConfigToPreferences(TaxiService service){
        // Uses the same "settingService" preferences as doFillServices, so the next start can
        // restore this service.
        SharedPreferences prefServers = getSharedPreferences("settingService",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefServers.edit();//Save form taxi service
        // Reset on every save of a chosen service.
        editor.putBoolean("infoShow", false);
        editor.putInt("id", service.getId());
        editor.putString("protocol", service.getProtocol());
        editor.putString("ip", service.getIp());
        editor.putString("phoneFormat", service.getPhoneFormat());
        editor.putString("info_user", service.getForm().getStr());
        editor.apply();
    }

    private void mapsLoad(){
        Intent mapsAuto = new Intent(getBaseContext(), MapAddressPickUp.class);
        mapsAuto.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mapsAuto);
    }

    private void waitOrderLoad(Order orderPending){
        Intent orderLoad = new Intent(getBaseContext(), MapPendingOrder.class);
        orderLoad.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        orderLoad.putExtra("THIS_IS_WHOLE_ORDER", orderPending);
        startActivity(orderLoad);
    }

    private void registrationLoad(String number){
        Intent authLoad = new Intent(getBaseContext(), AuthPhoneActivity.class);
        // The whole current service is passed to the phone-authorization screen.
        authLoad.putExtra("NUMBER_PARAMS", TaxiService.getInstance());
        // The error number is attached only when it is non-empty.
        if(number !=null && !number.isEmpty()) authLoad.putExtra("ERROR_PHONE", number);
        authLoad.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(authLoad);
    }

    private void openPaymentActivity(Order unpaidOrder) {
        // Unlike the other launchers, this one uses this instead of the base context.
        Intent openPayment = new Intent(this, PaymentActivity.class);
        openPayment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openPayment.putExtra("ORDER_UNPAID", unpaidOrder);
        startActivity(openPayment);
    }

    private void checkLocationPermission() {
        // The cast only works because the base context is the activity given to the constructor.
        ActivityCompat.requestPermissions((Activity) getBaseContext(), mPermissions, PERMISSION_REQUEST);//onRequestPermissionsResult
    }
}
