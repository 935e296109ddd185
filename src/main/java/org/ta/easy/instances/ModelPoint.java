/*
 * Describes a named map point with an id, coordinates and a distance, built directly or from a
 * JSON object in which missing keys default to 0, 0.0 or "".
 */
package org.ta.easy.instances;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelPoint {
    private int _id;
    private double _lat;
    private double _lng;
    private String _name;
    private double _distance;

    public ModelPoint(int id, double lat, double lng, String name, double distance) {
        _id = id;
        _lat = lat;
        _lng = lng;
        _name = name;
        _distance = distance;
    }

    public ModelPoint(JSONObject data) throws JSONException {
        this(data.optInt("id", 0),
                data.optDouble("lat", 0.0),
                data.optDouble("lng", 0.0),
                data.optString("name", ""),
                data.optDouble("dist", 0.0));
    }

    public int getId() {
        return _id;
    }

    public LatLng getLatLng() {
        return new LatLng(_lat, _lng);
    }

    public String getName() {
        return _name;
    }

    public double getDistance() {
        return _distance;
    }

    /**
     * Multiplies the stored distance by 1000, so 1.5 becomes 1500.0.
     */
    public double getDistanceInMeter() {
        return _distance * 1000d;
    }

    /**
     * Returns true when id, latitude and longitude are all zero, or when the name is empty. A JSON
     * object lacking "name" therefore counts as empty.
     */
    public boolean isEmpty() {
        return (_id == 0 && _lng == 0 && _lat == 0) || _name.isEmpty();
    }
}
