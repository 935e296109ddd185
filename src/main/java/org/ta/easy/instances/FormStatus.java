/*
 * Decodes five yes/no flags from a status string, one per character. It can encode them back with
 * getStr or carry them through a Parcel as five ints.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class FormStatus implements Parcelable {
	private boolean _last_name;
	private boolean _name;
	private boolean _middle;
	private boolean _email;
	private boolean _db;

	public static final Parcelable.Creator<FormStatus> CREATOR = new Parcelable.Creator<FormStatus>() {
		public FormStatus createFromParcel(Parcel in) {
			return new FormStatus(in);
		}

		public FormStatus[] newArray(int size) {
			return new FormStatus[size];
		}
	};

	/**
	 * Positions 0 to 4 set the last name, name, middle name, email and _db flags, each true only
	 * for '+'. For example, "+-+--" sets last name and middle name. A null string, or one shorter
	 * than five characters, leaves all flags false, and characters after the fifth are ignored.
	 */
	public FormStatus(final String status) {
		if(status != null && status.length() >= 5) {
			_last_name = (status.charAt(0) == '+');
			_name = (status.charAt(1) == '+');
			_middle = (status.charAt(2) == '+');
			_email = (status.charAt(3) == '+');
			_db = (status.charAt(4) == '+');
		}
	}

	public boolean hasName() {
		return _name;
	}

	public boolean hasMiddleName() {
		return _middle;
	}

	public boolean hasLastName() {
		return _last_name;
	}

	public boolean hasEmail() {
		return _email;
	}

	/**
	 * True when any of the three name flags is set; email and _db do not count.
	 */
	public boolean isPersonalInfoHidden() {
		return _name || _last_name || _middle;
	}


	@Override
	public String toString() {
		return "FormStatus{" +
				"lastname=" + _last_name +
				", name=" + _name +
				", middle=" + _middle +
				", email=" + _email +
				", db=" + _db +
				'}';
	}

	/**
	 * Writes the flags in the constructor's order, so any character other than '+' in the input
	 * comes back as '-'.
	 */
	public String getStr() {
		String temp = "";
		temp += _last_name ? "+" : "-";
		temp += _name ? "+" : "-";
		temp += _middle ? "+" : "-";
		temp += _email ? "+" : "-";
		temp += _db ? "+" : "-";
		return temp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_last_name ? 1 : 0);
		dest.writeInt(_name ? 1 : 0);
		dest.writeInt(_middle ? 1 : 0);
		dest.writeInt(_email ? 1 : 0);
		dest.writeInt(_db ? 1 : 0);
	}

	private FormStatus(Parcel in) {
		_last_name = (in.readInt() == 1);
		_name = (in.readInt() == 1);
		_middle = (in.readInt() == 1);
		_email = (in.readInt() == 1);
		_db = (in.readInt() == 1);
	}
}
