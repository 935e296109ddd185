/*
 * Reads one bonus-history entry from a JSON object and formats its count and time for display.
 */
package org.ta.easy.instances;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;

import org.json.JSONObject;

public class Bonus {
    private String dataTime;
    private int operation_type;
    private int count;
    private int idOrder;
    private long timestamp;
    public Bonus(JSONObject response){
        // Missing numeric keys default to 0, and a missing date_time gives optString's
        // empty-string default.
        idOrder = response.optInt("id_order", 0);
        operation_type = response.optInt("operation_type", 0);
        count = response.optInt("count", 0);
        dataTime = response.optString("date_time");
        timestamp = response.optLong("timestamp", 0);
    }

    public boolean getOperation_type(){
        // Returns true when operation_type is 0 and false for any other value.
        return operation_type == 0;
    }

    public String getCount(){
        return String.format("%s", count);
    }

    public String getDataTime(){
        return getFormatDateTime();
    }

    public String getFormatDateTime(){
        // timestamp is in seconds, so it is multiplied by 1000 to get milliseconds and then
        // formatted in the default date-time style. A value of 0 means none, and the raw date_time
        // text is returned instead.
        if(timestamp == 0) return dataTime;
        Date date = new Date(new Timestamp(timestamp*1000).getTime());
        return DateFormat.getDateTimeInstance().format(date);
    }


    @Override
    public String toString() {
        return "Bonus{" +
                "idOrder='" + idOrder + '\'' +
                ", operation_type='" + operation_type + '\'' +
                ", count='" + count + '\'' +
                ", dataTime='" + dataTime + '\'' +
                '}';
    }
}
