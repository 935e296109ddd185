/*
 * Represents one stored payment card, built from explicit values, a JSON object or a Parcel, and
 * maps its numeric type to a card-brand drawable for display. The parcel data is the id, the
 * number string (UTF-8 byte count, then the bytes), the default flag byte, the type int and the
 * verified flag byte. The Parcel constructor reads them back in that order.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.ta.easy.R;

public class Cards implements Parcelable {
	public static final Parcelable.Creator<Cards> CREATOR = new Parcelable.Creator<Cards>() {
		@Override
		public Cards createFromParcel(Parcel source) {
			return new Cards(source);
		}

		@Override
		public Cards[] newArray(int size) {
			return new Cards[size];
		}
	};

	private int mId;
	private String mCardNumber;
	private boolean mDefault;
	private int mCardType;
	private boolean mVerified;

	public Cards(int id, String cardNumber, boolean aDefault, int cardType, boolean verified) {
		mId = id;
		mCardNumber = cardNumber;
		mDefault = aDefault;
		mCardType = cardType;
		mVerified = verified;
	}

	/**
	 * A missing id or type becomes -1, and a type of -1 shows the unknown-card icon through
	 * intToDrawable. A missing verified key reads as false.
	 */
	public Cards(JSONObject entry) {
		mId = entry.optInt("id", -1);
		mCardNumber = entry.optString("number", "");
		mDefault = entry.optBoolean("default", false);
		mCardType = entry.optInt("type", -1);
		mVerified = entry.optBoolean("verified");
	}

	public int getId() {
		return mId;
	}

	public String getCardNumber() {
		return mCardNumber;
	}

	public int getCardTypeIcon() {
		return intToDrawable(mCardType);
	}

	public boolean isVerified() {
		return mVerified;
	}

	public boolean isDefault() {
		return mDefault;
	}

	/**
	 * Types 1 to 5 select the Mastercard, Visa, American Express, Discover and Maestro icons. Any
	 * other value, including -1 and 0, gets the unknown icon.
	 */
	private int intToDrawable(final int type) {
		switch (type) {
			case 1:
				return R.drawable.bt_ic_vaulted_mastercard;
			case 2:
				return R.drawable.bt_ic_vaulted_visa;
			case 3:
				return R.drawable.bt_ic_vaulted_amex;
			case 4:
				return R.drawable.bt_ic_vaulted_discover;
			case 5:
				return R.drawable.bt_ic_vaulted_maestro;
			default:
				return R.drawable.bt_ic_vaulted_unknown;
			//1 - mastercard
			//2 - visa
			//3 - amercican express
			//4 - discover
			//5 - maestro
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mId);
		writeString(out, mCardNumber);
		out.writeByte((byte) (mDefault ? 1 : 0));
		out.writeInt(mCardType);
		out.writeByte((byte) (mVerified ? 1 : 0));
	}

	/**
	 * The stored length sizes the buffer, which readByteArray needs to match exactly.
	 */
	private String readString(Parcel src) {
		final int length = src.readInt();
		final byte[] buf = new byte[length];
		src.readByteArray(buf);
		return new String(buf, Charset.forName("UTF-8"));
	}

	/**
	 * A null card number is written with length zero and so reads back as an empty string.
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

	protected Cards(Parcel in) {
		mId = in.readInt();
		mCardNumber = readString(in);
		mDefault = in.readByte() != 0;
		mCardType = in.readInt();
		mVerified = in.readByte() != 0;
	}

}
