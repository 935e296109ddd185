/*
 * Holds one vehicle's descriptive data, filled from a server JSON object or from a Parcel, and
 * written back to a Parcel through writeToParcel. The parcel layout is a fixed sequence: status,
 * transfer flag as a byte, id, then four strings, each stored as a UTF-8 byte count followed by
 * the bytes. The Parcel constructor reads them in that same order. CarPosition and Driver extend
 * this class and append their own fields after these, so reordering anything here shifts their
 * data too.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Car implements Parcelable {
	public static final Parcelable.Creator<Car> CREATOR = new Parcelable.Creator<Car>() {
		public Car createFromParcel(Parcel in) {
			return new Car(in);
		}

		public Car[] newArray(int size) {
			return new Car[size];
		}
	};
	private int _id;
	private String _modelCar = ""; //auto
	private String _colorCar = ""; //color
	private String _numberCar = ""; //gos_number
	private int _status;
	private String _imageCar = "";
	private boolean _transfer;

	Car() {
	}

	/**
	 * Missing keys fall back to defaults: id 0, status 1, transfer false and empty strings.
	 */
	Car(JSONObject entry) {
		_id = entry.optInt("id", 0);
		_transfer = entry.optBoolean("transfer", false);
		_status = entry.optInt("status", 1);
		_modelCar = entry.optString("auto", "");
		_numberCar = entry.optString("gos_number", "");
		_colorCar = entry.optString("color", "");
		_imageCar = entry.optString("car_image_url", "");
	}

	/**
	 * Lets subclasses overwrite the id and image after the JSON constructor has run, when those
	 * values come from other keys.
	 */
	protected void update(final int _id, final String _imageCar) {
		this._id = _id;
		this._imageCar = _imageCar;
	}

	public int getId() {
		return _id;
	}

	public String getColor() {
		return _colorCar;
	}

	public String getNumber() {
		return _numberCar;
	}

	public String getModelCar() {
		return _modelCar;
	}

	public String getImageCar() {
		return _imageCar;
	}

	public int getStatus() {
		return _status;
	}

	public boolean isTransfer() {
		return _transfer;
	}

	@Override
	public String toString() {
		return "Car{" +
				", modelCar='" + _modelCar + '\'' +
				", color='" + _colorCar + '\'' +
				", number='" + _numberCar + '\'' +
				", status=" + _status +
				'}';
	}

	/**
	 * Hashes only model, color and number, while equals compares these plus status and transfer,
	 * so equal objects always share a hash. Id and image affect neither method.
	 */
	@Override
	public int hashCode() {
		int result = _modelCar.hashCode();
		result = 31 * result + _colorCar.hashCode();
		result = 31 * result + _numberCar.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		Car car = (Car) obj;

		return _status == car._status &&
				_transfer == car._transfer &&
				_modelCar.equals(car._modelCar) &&
				_colorCar.equals(car._colorCar) &&
				_numberCar.equals(car._numberCar);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_status);
		dest.writeByte((byte) (_transfer ? 1 : 0));
		dest.writeInt(_id);
		writeString(dest, _modelCar);
		writeString(dest, _colorCar);
		writeString(dest, _numberCar);
		writeString(dest, _imageCar);
	}

	/**
	 * Reads the length written by writeString to size the buffer, because Parcel.readByteArray
	 * needs an array of exactly the stored length.
	 */
	private String readString(Parcel src) {
		final int length = src.readInt();
		final byte[] buf = new byte[length];
		src.readByteArray(buf);
		return new String(buf, Charset.forName("UTF-8"));
	}

	/**
	 * A null string is written with length zero, so readString returns an empty string for it, not
	 * null.
	 */
	private void writeString(Parcel out, String string) {
		if (string != null) {
			byte[] arr = string.getBytes(Charset.forName("UTF-8"));
			out.writeInt(arr.length);
			out.writeByteArray(arr);
		} else {
			out.writeInt(0);
			out.writeByteArray(new byte[0]);
		}
	}

	Car(Parcel in) {
		_status = in.readInt();
		_transfer = in.readByte() != 0;
		_id = in.readInt();
		_modelCar = readString(in);
		_colorCar = readString(in);
		_numberCar = readString(in);
		_imageCar = readString(in);
	}
}
