/*
 * Connects an address autocomplete screen to server queries: typed text, a map position or geocode
 * parts go out as requests, and replies come back through listeners that update the list, the
 * loader and the chosen address. Typed text is debounced by a Timer, so only the last query within
 * 500 ms is sent. The current requests are kept in fields so stopSearch can halt them.
 */
package org.ta.easy.autocomplete;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.AutoCompleteAddress;
import org.ta.easy.queries.IncompleteAddress;
import org.ta.easy.queries.NearestPlaces;
import org.ta.easy.queries.api.utils.ServerFails;

public class PresenterAutoComplete extends ContextWrapper implements iAutoComplete.Presenter {
    private iAutoComplete.ActivityView view;
    private TaxiServiceSettings mSettings;
    private AutoCompleteAddress autoCompleteAddress;
    private IncompleteAddress mIncompleteAddress;
    private AddressPush mTemp;
    private Timer mSearchTimer;
    /**
     * The view doubles as the base Context, so it must be a Context or the cast throws
     * ClassCastException. mTemp is the fallback address used when a geocode request fails.
     */
    public PresenterAutoComplete(iAutoComplete.ActivityView view, TaxiServiceSettings mSettings, AddressPush mTemp) {
        super((Context)view);
        this.view = view;
        this.mSettings = mSettings;
        this.mTemp = mTemp;
    }

    private AutoCompleteAddress.OnAutoCompleteListener getListener(){
        return new AutoCompleteAddress.OnAutoCompleteListener() {
            @Override
            public void onSuccess(List<AddressPush> response) {
                    // Clearing first makes each successful query replace the suggestions rather
                    // than add to them.
                    view.clearList();
                    view.fillNearestPlaces(response);
                    view.showLoader(false);
            }

            @Override
            public void onError(ServerFails error) {
                // The existing suggestions are left as they are.
                view.showLoader(false);
            }
        };
    }

    private IncompleteAddress.OnRequestListener getRequestListener(){
        return new IncompleteAddress.OnRequestListener() {
            @Override
            public void onSuccess(List<AddressPush> addressPush) {
                // A null or empty result does nothing; otherwise only the first address is passed
                // on as the choice.
                if (addressPush != null)
                    if (!addressPush.isEmpty()){
                        view.setActionDone(addressPush.get(0));
                    }
            }

            @Override
            public void onError(ServerFails error, String addressNew) {
                // tmpPush aliases mTemp, so these edits change the fallback address itself. With
                // the hand-address priority setting on, street, house, housing, entrance, one-line
                // text and room are blanked before the returned text is set as the point.
                AddressPush tmpPush = mTemp;
                if (addressNew != null && tmpPush != null) {
                    if(mSettings.isUseHandAddressPriority()) {
                        tmpPush.setStreet("");
                        tmpPush.setHouse("");
                        tmpPush.setHousing("");
                        tmpPush.setEntrance("");
                        tmpPush.setOneStr("");
                        tmpPush.setRoom("");
                    }
                    tmpPush.setPoint(addressNew);
                    view.setActionDone(tmpPush);
                }
            }
        };
    }

    @Override
    public void nearestPlaces(LatLng latLng) {
        new NearestPlaces(mSettings, latLng, new NearestPlaces.OnNearestPlacesListen() {
            @Override
            public void onSuccess(List<AddressPush> addressPushes) {
               // There is no clearList call here, so the view's current items are not cleared
               // first.
               view.fillNearestPlaces(addressPushes);
            }

            @Override
            public void onError(ServerFails error) {
                error.getWhichOne(getBaseContext());
            }
        });
    }

    @Override
    public void search(final String query) {
        // Example: typing 'ab' and then 'abc' within 500 ms cancels the first timer, so only 'abc'
        // reaches AutoCompleteAddress. The loader shown here is hidden later by that request's
        // listener.
        view.showLoader(true);
        stopSearch();
        if (mSearchTimer != null) {
            mSearchTimer.cancel();
            mSearchTimer = null;
        }
        mSearchTimer = new Timer();
        mSearchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread; the object is kept so stopSearch can call
                // getStopImmediate on it.
                autoCompleteAddress = new AutoCompleteAddress(query, mSettings, getListener());
            }
        }, 500);
    }

    @Override
    public void searchByGeoCode(String... geocode) {
        mIncompleteAddress = new IncompleteAddress(mSettings,getRequestListener(), geocode);
    }

    @Override
    public void stopSearch(){
        if (autoCompleteAddress != null){
            autoCompleteAddress.getStopImmediate();
            autoCompleteAddress = null;
        }
        if (mIncompleteAddress != null){
            mIncompleteAddress.getStopImmediate();
        }
        // a search typed just before and still waiting for its 500 ms is dropped too
        if (mSearchTimer != null) {
            mSearchTimer.cancel();
            mSearchTimer = null;
        }
    }


}
