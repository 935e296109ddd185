/*
 * Defines the contract between the autocomplete screen and its presenter: ActivityView receives
 * results and loader state, and Presenter accepts queries.
 */
package org.ta.easy.autocomplete;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.AddressPush;

public interface iAutoComplete {
    interface ActivityView {
        void clearList();

        void fillNearestPlaces(List<AddressPush> category);

        void showLoader(boolean show);

        void setActionDone(AddressPush addressPush);
    }

    /**
     * Implemented by PresenterAutoComplete.
     */
    interface Presenter {
        void nearestPlaces(LatLng latLng);
        void search(String query);
        void searchByGeoCode(String... geoCode);
        void stopSearch();
    }
}
