/*
 * Adds map position, heading and distance to Car, read from the JSON keys x, y, vector and dist or
 * from a Parcel. Its parcel data follows Car's fields, so writeToParcel and the Parcel constructor
 * must keep the same order.
 */
package org.ta.easy.instances;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class CarPosition extends Car implements Parcelable {
	public static final Parcelable.Creator<CarPosition> CREATOR = new Parcelable.Creator<CarPosition>() {
		public CarPosition createFromParcel(Parcel source) {
			return new CarPosition(source);
		}

		public CarPosition[] newArray(int size) {
			return new CarPosition[size];
		}
	};

	private double _x = 0.0;
	private double _y = 0.0;
	private float _vector = 0;
	private int _distance = 0;

	CarPosition() {
		super();
	}

	CarPosition(JSONObject entry) {
		super(entry);
		_x = entry.optDouble("x", 0);
		_y = entry.optDouble("y", 0);
		// The value is read as a long and then widened to float, so a JSON value of 45.9 is stored
		// as 45.
		_vector = entry.optLong("vector", 0);
		_distance = entry.optInt("dist", 0);
	}

	public double getX() {
		return _x;
	}

	public double getY() {
		return _y;
	}

	/**
	 * Treats x as latitude and y as longitude, the same pairing getLatLng uses. The passive
	 * provider name is only a label on the new Location.
	 */
	public Location getLocation() {
		final Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(_x);
		location.setLongitude(_y);
		return location;
	}

	public LatLng getLatLng() {
		return new LatLng(_x, _y);
	}

	public float getVector() {
		return _vector;
	}

	public int getDistance() {
		return _distance;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeDouble(_x);
		dest.writeDouble(_y);
		dest.writeFloat(_vector);
		dest.writeInt(_distance);
	}

	CarPosition(Parcel in) {
		super(in);
		_x = in.readDouble();
		_y = in.readDouble();
		_vector = in.readFloat();
		_distance = in.readInt();
	}
}
