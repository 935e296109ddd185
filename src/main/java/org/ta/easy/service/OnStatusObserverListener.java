package org.ta.easy.service;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;

/**
 * Results of StatusObserver's polling, delivered on the main thread to the bound client.
 */
public interface OnStatusObserverListener {

    void onSuccess(Order order);

    void onRoute(List<LatLng> route);

    void onStatusChange(OrderStatus status, boolean evaluate);

}
