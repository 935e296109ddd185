/*
 * Reads and writes app data through the content resolver, addressing each table by its class's
 * CONTENT_URI. Writers pass ContentValues to insert or update. Readers query a URI, build one
 * domain object per cursor row from a cursor constructor, and then close the cursor. Readers that
 * return a single object keep the last matching row. addExistUser moves a customer profile held in
 * SharedPreferences into the user table and then deletes the moved keys.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;

public final class BaseHelper extends ContextWrapper {
	
	public BaseHelper(Context base) {
		super(base);
	}
	
	public void addService(ContentValues values) {
		getContentResolver().insert(ServicesTable.CONTENT_URI, values);
	}
	
	/**
	 * After a non-null insert URI, this queries MAX(rowid) and returns it as the new message's id.
	 * It returns -1 when the insert yields null or no cursor comes back.
	 */
	public long addMessage(ContentValues values) {		
		Uri uriInsert = getContentResolver().insert(MessagesTable.CONTENT_URI, values);
		int result = -1;
		if (uriInsert != null) {
			Cursor cursor = getContentResolver().query(MessagesTable.CONTENT_URI, new String[]{"MAX(" + MessagesTable.Columns.ROWID + ")"}, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) result = cursor.getInt(0);
				if (!cursor.isClosed()) cursor.close();
			}
		}
		return result;
	}
	
	public void addSettings(ContentValues value) {
		// Empty value sets are skipped, so no blank row is inserted.
		if (value.size() >0) getContentResolver().insert(SettingsTable.CONTENT_URI, value);
	}
	
	public void addCompany(ContentValues value) {
		if (value.size() >0) getContentResolver().insert(CompanyTable.CONTENT_URI, value);
	}
	
	/**
	 * A positive type is used as an order id: getMessages(42) selects "ord= ? and type= ?" with
	 * {"42","0"}. Zero selects every row whose type is 0. A negative value leaves the selection
	 * null, so all messages are returned. Results are sorted by srv_id, highest first.
	 */
	public List<Message> getMessages(int type) {
		String query = null;
		String[] args = null;
		if (type >0) {
			query = MessagesTable.Columns.ORDER_ID + "= ? and "+ MessagesTable.Columns.TYPE + "= ?"; 
			args = new String[]{String.valueOf(type), String.valueOf(0)};
		} else if (type ==0) {
			query = MessagesTable.Columns.TYPE + "= ?"; 
			args = new String[]{String.valueOf(type)};
		}
		Cursor cursor = getContentResolver().query(
				MessagesTable.CONTENT_URI,
				MessagesTable.getProjection(),
				query,
				args,
				MessagesTable.Columns.ID + " DESC");
		List<Message>result = new ArrayList<Message>();
		if (cursor != null)  {
			while (cursor.moveToNext()) {
				result.add(new Message(cursor));
			}
			if (!cursor.isClosed()) cursor.close();
		}
		return result;
	}
	
	/**
	 * Returns null for a non-positive rowID. Otherwise it matches the rowid with type 0, and the
	 * last row read wins.
	 */
	public Message getMessage(long rowID) {
		Message result = null;
		if (rowID >0) { 
			String[] args = new String[]{String.valueOf(rowID), String.valueOf(0)};
			Cursor cursor = getContentResolver().query(
					MessagesTable.CONTENT_URI,
					MessagesTable.getProjection(),
					MessagesTable.Columns.ROWID + "= ? and "+ MessagesTable.Columns.TYPE + "= ?",
					args,
					null);
			if (cursor != null)  {
				while (cursor.moveToNext()) {
					result = new Message(cursor);
				}
				if (!cursor.isClosed()) cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Reads the settings row whose val column is "setup". If a row's JSON fails to parse, the
	 * cursor is closed and the method returns whatever the earlier rows built, which is null when
	 * the first row fails. The exception is neither rethrown nor logged.
	 */
	public TaxiServiceSettings getSettings() {
		TaxiServiceSettings result = null;
		String[] args = new String[]{
				"setup"
		};
		Cursor cursor = getContentResolver().query(
				SettingsTable.CONTENT_URI,
				SettingsTable.getProjection(),
				"val= ?",
				args,
				null);
		if (cursor != null)  {
			try {
				while (cursor.moveToNext()) {
					result = new TaxiServiceSettings(cursor);
				}
				if (!cursor.isClosed()) cursor.close();
			} catch (JSONException e) {
				e.fillInStackTrace();
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Same pattern as getSettings, for the row whose val is "info".
	 */
	public TaxiServiceInfo getInfo() {
		TaxiServiceInfo result = null;
		String[] args = new String[]{
				"info"
		};
		Cursor cursor = getContentResolver().query(
				SettingsTable.CONTENT_URI,
				SettingsTable.getProjection(),
				"val= ?",
				args,
				null);
		if (cursor != null)  {
			try {
				while (cursor.moveToNext()) {
					result = new TaxiServiceInfo(cursor);
				}
				if (!cursor.isClosed()) cursor.close();
			} catch (JSONException e) {
				e.fillInStackTrace();
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Same pattern as getSettings, for the row whose val is "tariff".
	 */
	public TaxiServiceTariffs getTariffs() {
		TaxiServiceTariffs result = null;
		String[] args = new String[]{
				"tariff"
		};
		Cursor cursor = getContentResolver().query(
				SettingsTable.CONTENT_URI,
				SettingsTable.getProjection(),
				"val= ?",
				args,
				null);
		if (cursor != null)  {
			try {
				while (cursor.moveToNext()) {
					result = new TaxiServiceTariffs(cursor);
				}
				if (!cursor.isClosed()) cursor.close();
			} catch (JSONException e) {
				e.fillInStackTrace();
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns one TaxiService per companies row. On a JSON error, the list keeps only the rows
	 * parsed before the failure.
	 */
	public List<TaxiService> getCompanies() {
		List<TaxiService> result = new ArrayList<TaxiService>();
		Cursor cursor = getContentResolver().query(
				CompanyTable.CONTENT_URI,
				CompanyTable.getProjection(),
				null,
				null,
				null);
		if (cursor != null)  {
			try {
				while (cursor.moveToNext()) {
					result.add(new TaxiService(cursor));
				}
				if (!cursor.isClosed()) cursor.close();
			} catch (JSONException e) {
				e.fillInStackTrace();
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Never returns null. A blank TaxiService comes back when id is not positive or no row
	 * matches.
	 */
	public TaxiService getCompanies(int id) {
		TaxiService result = new TaxiService();
		if (id >0) {
			String[] args = new String[]{String.valueOf(id)};
			Cursor cursor = getContentResolver().query(
					CompanyTable.CONTENT_URI,
					CompanyTable.getProjection(),
					CompanyTable.Columns.ID + "= ?",
					args,
					null);
			if (cursor != null)  {
				try {
					while (cursor.moveToNext()) {
						result = new TaxiService(cursor);
					}
					if (!cursor.isClosed()) cursor.close();
				} catch (JSONException e) {
					e.fillInStackTrace();
					cursor.close();
				}
			}
		}
		return result;
	}
	
	public void addUser(int serviceId, Customer data) {
		ContentValues values = data.getNewProfileContentValues();
		// The srv_id key links the user row to its service, which is the column the authority view
		// joins on.
		values.put("srv_id", serviceId);
		getContentResolver().insert(UserTable.CONTENT_URI, values);
	}
	
	public void updateUserProfile(int serviceId, Customer data) {
		// Non-positive ids are ignored. Otherwise every user row with that srv_id is updated.
		if (serviceId >0) {
			String[] args = new String[]{String.valueOf(serviceId)};
			getContentResolver().update(UserTable.CONTENT_URI, data.getUpdateProfileContentValues(), "srv_id= ?", args);
		}
	}
	
	/**
	 * Returns a blank Customer when the "ip" preference is missing or empty. The "id" preference
	 * defaults to 0.
	 */
	public Customer addExistUser(SharedPreferences sp) {
		int serviceId = sp.getInt("id", 0);
		Customer data = new Customer();
		String ip = sp.getString("ip", null);
		if (ip != null && !ip.isEmpty()) {
			ip = ip.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
			String code = ip + serviceId;
			if (sp.contains(code) && sp.getString(code, null) != null)	{
				data.setCode(sp.getString(code, ""));
			} else if (sp.contains(ip) && sp.getString(ip, null) != null)	{
				data.setCode(sp.getString(ip, ""));
				sp.edit().putString(code, data.getCode()).remove(ip).apply();
			}
			// ip is reused to hold the token key, so the removal of ip below deletes the token
			// entry, not the bare ip entry.
			ip = String.format("token%s%s", ip, serviceId);
			if (sp.contains(ip) && sp.getString(ip, null) != null)	data.setToken(sp.getString(ip, ""));
			data.setPhone(sp.getString("phoneNumber", ""));
			data.setName(sp.getString("firstName", ""));
			data.setMiddleName(sp.getString("middleName", ""));
			data.setLastName(sp.getString("lastName", ""));
			data.setEmail(sp.getString("email", ""));
			// The user row is inserted and the profile keys are deleted only for a known customer;
			// otherwise the preferences are left as they are.
			if (data.isCustomerKnown()) {
				addUser(serviceId, data);
				if (sp.contains("phoneNumber")) sp.edit().remove("phoneNumber").apply();
				if (sp.contains("firstName")) sp.edit().remove("firstName").apply();
				if (sp.contains("middleName")) sp.edit().remove("middleName").apply();
				if (sp.contains("lastName")) sp.edit().remove("lastName").apply();
				if (sp.contains("email")) sp.edit().remove("email").apply();
				if (sp.contains(ip)) sp.edit().remove(ip).apply();
				if (sp.contains(code)) sp.edit().remove(code).apply();
			}
		}
		return data;
	}
	
	/**
	 * Returns a blank Customer for a non-positive id or when no row matches; the last matching row
	 * wins.
	 */
	public Customer getCustomer(int id) {
		Customer data = new Customer();
		if (id >0) {
			String[] args = new String[]{String.valueOf(id)};
			Cursor cursor = getContentResolver().query(
					UserTable.CONTENT_URI,
					UserTable.getProjection(),
					"srv_id= ?",
					args,
					null);
			if (cursor != null)  {
				while (cursor.moveToNext()) {
					data = new Customer(cursor);
				}
				if (!cursor.isClosed()) cursor.close();
			}
		}
		return data;
	}
	
	public void updateUserAvatar(int serviceId, byte[] body) {
		// Stores the raw bytes in the ava column of every user row for the service. Non-positive
		// ids are ignored.
		if (serviceId >0) {
			String[] args = new String[]{String.valueOf(serviceId)};
			ContentValues values = new ContentValues();
			values.put("ava", body);
			getContentResolver().update(UserTable.CONTENT_URI, values, "srv_id= ?", args);
		}
	}
	
}
