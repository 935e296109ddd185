/*
 * Represents a push notification message, built from one of three sources: the key/value data of
 * an incoming push, a database row via a Cursor, or a Parcel. getContentValues turns it into a row
 * for storage. getNotificationIntent and getSound give what is needed to show it. The textual
 * "type" field is mapped to a numeric code by parseType. Strings in the parcel use a custom
 * length-prefixed UTF-8 encoding through readString and writeString, so null strings come back as
 * empty strings.
 */
package org.ta.easy.instances;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.Map;

import org.ta.easy.activity.Loader;

public class Message implements Parcelable {
    /**
     * This action is set on every intent that getNotificationIntent returns.
     */
    public static final String ACTION = "ACTION_PUSH_NOTIFICATION";
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    private int _id_taxi;
    private String _title;
    private String _message;
    private String _image;
    private long _time;
    private int _type;
    private int _order_id;
    private String _sound;
    /**
     * Starts as an empty string so the switch statements in parseType and getNotificationIntent
     * never switch on null. Switching on a null String would throw NullPointerException.
     */
    private String _raw_type = "";
    private int _inform;

    /**
     * Only the Cursor constructor uses this. Sound and inform keep their defaults and _raw_type
     * stays empty.
     */
    private Message(int id, String title, String message, long time, int type, int ord, String image) {
        _id_taxi = id;
        _title = title;
        _message = message;

        _type = type;
        _time = time;
        _order_id = ord;
        _image = image;
    }

    /**
     * Reads the five strings first, then the ints and the long, in the same order writeToParcel
     * writes them.
     */
    protected Message(Parcel in) {
        _title = readString(in);
        _message = readString(in);
        _sound = readString(in);
        _image = readString(in);
        _raw_type = readString(in);

        _order_id = in.readInt();
        _id_taxi = in.readInt();
        _type = in.readInt();
        _time = in.readLong();
        _inform = in.readInt();
    }

    /**
     * Any key that is missing, null or empty falls back to a default: "" for text, -1 for id, 0
     * for order and inform, and the current time for time. Numeric values are parsed directly, so
     * a non-numeric "id", "order", "time" or "inform" throws NumberFormatException. For example,
     * {"type":"status","order":"42"} gives _type 1, _order_id 42 and _id_taxi -1.
     */
    public Message(Map<String, String> data, String title) {
        _title = title;
        _message = checkMap(data, "body") ? data.get("body") : "";
        _sound = checkMap(data, "sound") ? data.get("sound") : "";
        _image = checkMap(data, "img") ? data.get("img") : "";
        _raw_type = checkMap(data, "type") ? data.get("type") : "";

        _id_taxi = checkMap(data, "id") ? Integer.parseInt(data.get("id")) : -1;
        _order_id = checkMap(data, "order") ? Integer.parseInt(data.get("order")) : 0;
        // Must run after _raw_type is set, since parseType reads it.
        _type = parseType();
        _time = checkMap(data, "time") ? Long.parseLong(data.get("time")) : System.currentTimeMillis();
        _inform = checkMap(data, "inform") ? Integer.parseInt(data.get("inform")) : 0;
    }

    /**
     * Returns true only when the key exists and maps to a non-null, non-empty string.
     */
    private boolean checkMap(Map<String, String> map, String key) {
        return map.containsKey(key) && map.get(key) != null && !map.get(key).isEmpty();
    }

    /**
     * Reads columns by position in the private constructor's parameter order: id, title, message,
     * time, type, order, image.
     */
    public Message(Cursor cursor) {
        this(cursor.getInt(0), cursor.getString(1),
                cursor.getString(2), cursor.getLong(3),
                cursor.getInt(4), cursor.getInt(5),
                cursor.getString(6));
    }

    /**
     * Stores the numeric _type, not the raw string. Sound, raw type and inform are not stored, so
     * a message reloaded through the Cursor constructor has no sound and no raw type.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("srv_id", _id_taxi);
        values.put("title", _title);
        values.put("message", _message);
        values.put("time", _time);
        values.put("type", _type);
        values.put("ord", _order_id);
        values.put("ilink", _image);
        return values;
    }

    public String getTitle() {
        return _title;
    }

    public String getMessage() {
        return _message;
    }

    public int getOrderId() {
        return _order_id;
    }

    public Uri getSound(Context context) {
        return Uri.parse(String.format("%s://%s/raw/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), _sound));
    }

    public String getSound() {
        return _sound;
    }

    public String getImage() {
        return _image;
    }

    public int getType() {
        return _type;
    }

    public int getTypeOrderInform() {
        return _inform;
    }

    /**
     * Maps "notification" to 0, "status" to 1 and "promo" to 2. Any other value, including "",
     * gives -1.
     */
    private int parseType() {
        switch (_raw_type) {
            case "notification":
                return 0;
            case "status":
                return 1;
            case "promo":
                return 2;
        }
        return -1;
    }

    /**
     * The target activity defaults to Loader. A class name saved under "activity" in the
     * "settingService" preferences replaces it, and if that class cannot be found the default is
     * kept. Only "notification" and "status" produce an intent. Promo, unknown types and messages
     * loaded from a Cursor (raw type "") return null, so callers must check for null.
     */
    public Intent getNotificationIntent(Context context) {
        Class<?> target = org.ta.easy.activity.Loader.class;
        SharedPreferences preferences = context.getSharedPreferences("settingService", Context.MODE_PRIVATE);
        String activity = preferences.getString("activity", null);
        if (activity != null && !activity.isEmpty())
            try {
                target = Class.forName(activity);
            } catch (ClassNotFoundException ignored) {
            }

        switch (_raw_type) {
            case "notification":
            case "status":
                return new Intent(context, target)
                        .setFlags(1124597760)
                        .setAction(ACTION);
        }
        return null;
    }

    public boolean hasSound() {
        return _sound != null && !_sound.isEmpty();
    }

    @Override
    public String toString() {
        return String.format("title: %s message: %s sound: %s type: %s", _title, _message, _sound, _raw_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeString(dest, _title);
        writeString(dest, _message);
        writeString(dest, _sound);
        writeString(dest, _image);
        writeString(dest, _raw_type);

        dest.writeInt(_order_id);
        dest.writeInt(_id_taxi);
        dest.writeInt(_type);
        dest.writeLong(_time);
        dest.writeInt(_inform);
    }

    /**
     * Reads a length, then a byte array of that size, and decodes it as UTF-8. A string written as
     * null has length 0 and comes back as "".
     */
    private String readString(Parcel in) {
        int length = in.readInt();
        byte[] bytes = new byte[length];
        in.readByteArray(bytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * Null is written as a zero length with an empty array, so readString can always read a length
     * and an array of that size.
     */
    private void writeString(Parcel dest, String in) {
        if (in != null) {
            byte[] bytes = in.getBytes(Charset.forName("UTF-8"));
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
        } else {
            dest.writeInt(0);
            dest.writeByteArray(new byte[]{});
        }
    }
}
