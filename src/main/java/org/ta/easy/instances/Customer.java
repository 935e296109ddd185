/*
 * Holds the user's profile and session data: phone, code, token, names, email, account value,
 * order counts, promo code and avatar path. One shared instance is available through getInstance,
 * and changeClient refills an object from another Customer. Data arrives from a database Cursor, a
 * server JSON object or a Parcel. It leaves as ContentValues for a database insert or update, or
 * back into a Parcel. The is...Empty checks feed isCustomerEmpty and isRequirementsIncomplete,
 * which report whether the profile still lacks data.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Customer implements Parcelable {
	public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
		public Customer createFromParcel(Parcel in) {
			return new Customer(in);
		}

		public Customer[] newArray(int size) {
			return new Customer[size];
		}
	};
	/**
	 * Created once at class load with the empty constructor, so it starts with empty strings, zero
	 * numbers, and a null promo code and avatar.
	 */
	private static final Customer ourInstance = new Customer();
	private String _json = "";
	private String _phone = "";
	private String _sms = "";
	private String _token = "";
	private String _first_name = "";
	private String _last_name = "";
	private String _middle_name = "";
	private String _email = "";
	private double _bonusAccount = 0;
	private double _value = 0;
	private boolean _corporate = false;
	private int _order_true;
	private int _order_false;
	private String _invite; //промо код
	private String _avatar; //путь к фотке на сервере

	/**
	 * Конструктор с параметризацией для чтения данных из Базы данных
	 *
	 * @param colum парамметры заданные при запросе. Так как набор полей фиксированный
	 *              обьект данного класса создаеться в коде приложения, то проверка параметров не требуеться
	 */
	public Customer(Cursor colum) {
		// These column names match the keys written by getNewProfileContentValues, so a saved row
		// reads back into the same fields. Account value, order counts, promo code and avatar keep
		// their defaults here.
		_phone = colum.getString(colum.getColumnIndex("phone"));
		_sms = colum.getString(colum.getColumnIndex("code"));

		_token = colum.getString(colum.getColumnIndex("token"));

		_first_name = colum.getString(colum.getColumnIndex("fname"));
		_last_name = colum.getString(colum.getColumnIndex("lname"));
		_middle_name = colum.getString(colum.getColumnIndex("mname"));

		_email = colum.getString(colum.getColumnIndex("email"));
	}

	/**
	 * Конструктор с параметризацией для чтения данных из объекта JSONObject(сетевые запросы)
	 *
	 * @param entry JSONObject с некоторыми заданными полями
	 */
	public Customer(JSONObject entry) {
		// The keys name, fam and otch fill the first, last and middle name. Phone, code and promo
		// code are not read here, so phone and code stay empty and the promo code stays null.
		_first_name = entry.optString("name", "");
		_last_name = entry.optString("fam", "");
		_middle_name = entry.optString("otch", "");
		_email = entry.optString("email", "");
		_corporate = entry.optBoolean("corporate", false);
		_order_true = entry.optInt("order_true", 0);
		_order_false = entry.optInt("order_false", 0);
		_avatar = entry.optString("img", "");
		_token = entry.optString("access_token", "");
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, starting with _json, which no
	 * other constructor or setter fills.
	 */
	protected Customer(Parcel in) {
		_json = readString(in);
		_phone = readString(in);
		_sms = readString(in);
		_token = readString(in);
		_first_name = readString(in);
		_last_name = readString(in);
		_middle_name = readString(in);
		_email = readString(in);
		_value = in.readDouble();
		_corporate = in.readByte() != 0;
		_order_true = in.readInt();
		_order_false = in.readInt();
		_invite = readString(in);
		_avatar = readString(in);
	}


	public Customer() {
	}

	public static Customer getInstance() {
		return ourInstance;
	}

	/**
	 * Copies each profile field from client into this object, but leaves _json, the promo code and
	 * _bonusAccount as they were, so a promo code set earlier survives the switch.
	 */
	public void changeClient(Customer client) {
		_phone = client._phone;
		_sms = client._sms;
		_token = client._token;
		_first_name = client._first_name;
		_last_name = client._last_name;
		_middle_name = client._middle_name;
		_email = client._email;
		_value = client._value;
		_corporate = client._corporate;
		_order_true = client._order_true;
		_order_false = client._order_false;
		_avatar = client._avatar;
	}

	/**
	 * Used for a new row, so it includes phone, code and token along with the names and email.
	 */
	public ContentValues getNewProfileContentValues() {
		ContentValues _temp = new ContentValues();
		_temp.put("fname", _first_name);
		_temp.put("lname", _last_name);
		_temp.put("mname", _middle_name);
		_temp.put("email", _email);

		_temp.put("phone", _phone);
		_temp.put("code", _sms);
		_temp.put("token", _token);

		return _temp;
	}

	/**
	 * Holds only the names and email, so an update leaves the stored phone, code and token
	 * unchanged.
	 */
	public ContentValues getUpdateProfileContentValues() {
		ContentValues _temp = new ContentValues();
		_temp.put("fname", _first_name);
		_temp.put("lname", _last_name);
		_temp.put("mname", _middle_name);
		_temp.put("email", _email);

		return _temp;
	}

	public String getPhone() {
		return _phone;
	}

	public void setPhone(final String phone) {
		this._phone = phone;
	}

	public String getCode() {
		return _sms;
	}

	public void setCode(final String code) {
		this._sms = code;
	}

	public String getToken() {
		return _token;
	}

	public void setToken(final String token) {
		this._token = token;
	}

	public String getName() {
		return _first_name;
	}

	public void setName(final String name) {
		this._first_name = name;
	}

	/**
	 * Treats null, empty and the literal text "null" in any case as empty. Android's
	 * JSONObject.optString can return "null" when a key holds JSON null, which is why that text
	 * counts. The other name and email checks follow the same rule.
	 */
	public boolean isNameEmpty() {
		return (_first_name == null ||
				_first_name.isEmpty() ||
				_first_name.equalsIgnoreCase("null"));
	}

	public String getLastName() {
		return _last_name;
	}

	public void setLastName(final String last_name) {
		this._last_name = last_name;
	}

	public boolean isLastNameEmpty() {
		return (_last_name == null ||
				_last_name.isEmpty() ||
				_last_name.equalsIgnoreCase("null"));
	}

	public void setMiddleName(final String middle_name) {
		this._middle_name = middle_name;
	}

	public String getMiddleName() {
		return _middle_name;
	}

	public boolean isMiddleNameEmpty() {
		return (_middle_name == null ||
				_middle_name.isEmpty() ||
				_middle_name.equalsIgnoreCase("null"));
	}

	public String getEmail() {
		return _email;
	}

	public void setEmail(final String email) {
		this._email = email;
	}

	public boolean isEmailEmpty() {
		return (_email == null ||
				_email.isEmpty() ||
				_email.equalsIgnoreCase("null"));
	}

	/**
	 * True only when first, last and middle name and email are all empty; one filled field makes
	 * it false.
	 */
	public boolean isCustomerEmpty() {
		return isNameEmpty() &&
				isLastNameEmpty() &&
				isMiddleNameEmpty() &&
				isEmailEmpty();
	}

	/**
	 * True when any required field is empty. For example, with only email required and email set
	 * to "null", the first clause is true, so the result is true whatever the names hold.
	 */
	public boolean isRequirementsIncomplete(final org.ta.easy.instances.Requirements requirements) {
		return (requirements.isEmailRequired() && isEmailEmpty()) ||
				(requirements.isFirstNameRequired() && isNameEmpty()) ||
				(requirements.isMiddleNameRequired() && isMiddleNameEmpty()) ||
				(requirements.isLastNameRequired() && isLastNameEmpty());
	}

	public String getAvatar() {
		return _avatar;
	}

	/**
	 * Unlike the name checks, the text "null" counts as a filled avatar here.
	 */
	public boolean isAvatarEmpty() {
		return (_avatar == null || _avatar.isEmpty());
	}

	/**
	 * Requires both phone and code to be non-empty; a token alone does not make the customer
	 * known.
	 */
	public boolean isCustomerKnown() {
		return (_phone != null
				&& !_phone.isEmpty()
				&& _sms != null
				&& !_sms.isEmpty());
	}

	public void setAccountValue(final double value) {
		_value = value;
	}

	public double getAccountValue() {
		return _value;
	}

	public boolean isCorporate() {
		return _corporate;
	}

	public void setOrdersComplete(final int count) {
		_order_true = count;
	}

	public int getOrdersComplete() {
		return _order_true;
	}

	public void setOrdersCancel(final int count) {
		_order_false = count;
	}

	public int getOrdersCancel() {
		return _order_false;
	}

	/**
	 * Reports the device's Android release string, not anything stored in the customer.
	 */
	public String getVersionOS() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Returns a fixed string built from two hard-coded values and the pattern's literal +build:+
	 * text; it does not read the installed package.
	 */
	public String getVersionApp() {
		return String.format("%1$s+build:+%2$s", "2.51", 21192);
	}

	public String getInviteCode() {
		return _invite;
	}

	public void setInviteCode(String code) {
		_invite = code;
	}

	@Override
	public String toString() {
		return "Customer{" +
				"phone='" + _phone + '\'' +
				", code='" + _sms + '\'' +
				", name='" + _first_name + '\'' +
				", lastName='" + _last_name + '\'' +
				", middleName='" + _middle_name + '\'' +
				", email='" + _email + '\'' +
				", accountVal='" + _value + '\'' +
				", promo='" + _invite + '\'' +
				", photoFace='" + _avatar + '}' +
				" JSON: [" + _json + ']';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the Parcel constructor exactly. Nulls, such as an unset
	 * promo code, are written as zero-length strings and read back as empty strings.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeString(dest, _json);
		writeString(dest, _phone);
		writeString(dest, _sms);
		writeString(dest, _token);
		writeString(dest, _first_name);
		writeString(dest, _last_name);
		writeString(dest, _middle_name);
		writeString(dest, _email);
		dest.writeDouble(_value);
		dest.writeByte((byte) (_corporate ? 1 : 0));
		dest.writeInt(_order_true);
		dest.writeInt(_order_false);
		writeString(dest, _invite);
		writeString(dest, _avatar);
	}

	private String readString(Parcel src) {
		final int length = src.readInt();
		final byte[] buf = new byte[length];
		src.readByteArray(buf);
		return new String(buf, Charset.forName("UTF-8"));
	}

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
}
