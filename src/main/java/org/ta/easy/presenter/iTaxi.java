package org.ta.easy.presenter;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.TaxiService;

/**
 * Contract of the taxi service list screen (activity.menu.ActivityTaxiServiceList) and its
 * presenter (PresenterTaxiServiceListImp).
 */
public interface iTaxi {

    interface ActivityView {
        /** count is the size of the list; its last entry is the "all" hint, which is selected. */
        void setSpinnerCity(ArrayAdapter<String> adapter, int count);

        Spinner getSpinnerCity();

        void setSpinnerCountry(ArrayAdapter<String> adapter, int count);

        Spinner getSpinnerCountry();

        void doRefreshListServices(List<TaxiService> services);

        void doStopProgressDialog();
    }

    interface Presenter {
        void doFillServicesFromServer(LatLng latLng);

        void doFillServices(List<TaxiService> services);

        void doChooseServiceFromList(TaxiService service);
    }
}
