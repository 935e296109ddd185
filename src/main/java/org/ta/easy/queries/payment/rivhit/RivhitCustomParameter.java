/*
 * Holds the card-adding settings read from a status-2 "get_rivhit_card" reply: a token, a
 * verification id and a test flag. getUrl uses the test flag to choose which of the two charge
 * endpoints it returns. Being Parcelable, it can be written to a Parcel. Only token, test and id
 * are written, in that order, and the Parcel constructor reads them back in the same order, so
 * both must change together.
 */
package org.ta.easy.queries.payment.rivhit;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RivhitCustomParameter implements Parcelable {
	private String token = "";
	private int id = 0;
	private String test_url = "https://testpci.rivhit.co.il/api/iCreditRestApiService.svc/ChargeSimple";
	private String prod_url = "https://pci.rivhit.co.il/api/iCreditRestApiService.svc/ChargeSimple";
	private boolean test;

	/**
	 * A null object keeps the defaults: an empty token, id 0 and the production endpoint.
	 */
	public RivhitCustomParameter(JSONObject jsonObject) {
		if (jsonObject != null) {
			token = jsonObject.optString("credit_box_token", "");
			test = jsonObject.optBoolean("is_test");
			id = jsonObject.optInt("verification_id", 0);
		}
	}

	public Uri.Builder getUrl() {
		return Uri.parse(test ? test_url : prod_url).buildUpon();
	}

	public int getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public boolean isEmpty() {
		// True when either value is missing; for example, id 5 with an empty token still counts as
		// empty.
		return id == 0 || token.isEmpty();
	}

	public RivhitCustomParameter() {
	}

	private RivhitCustomParameter(Parcel in) {
		this.token = in.readString();
		// The boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
		this.test = in.readByte() != 0;
		this.id = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.token);
		dest.writeByte(this.test ? (byte) 1 : (byte) 0);
		dest.writeInt(this.id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RivhitCustomParameter> CREATOR = new Parcelable.Creator<RivhitCustomParameter>() {
		@Override
		public RivhitCustomParameter createFromParcel(Parcel source) {
			return new RivhitCustomParameter(source);
		}

		@Override
		public RivhitCustomParameter[] newArray(int size) {
			return new RivhitCustomParameter[size];
		}
	};
}
