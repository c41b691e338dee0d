/*
 * One timestamped batch of sensor statistics for a user and device node, holding a list of
 * SensorItemMeasurementModel rows. build creates a fresh unpublished batch whose id comes from the
 * user id and the current second, add appends rows, and getJson and parseJSON convert the batch to
 * and from a layout with Id, UserId and SensorItemMeasures keys. getOldJson flattens the same rows
 * into a second layout with fixed per-sensor fields, using defaults for anything the list lacks.
 */
package com.evtevio.core.api.models;

import android.database.sqlite.SQLiteDatabase;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;
import br.ixtevan.reflectiondatabase.model.TableDepedency;

import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.SensorUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorMeasurementModel extends DaoModel{
    @PrimaryKey
    public Long sensorMeasurementId;
    public Long UserId;
    public String Timestamp;
    public String phoneVersion;
    public String watchVersion;

    public String nodeId;

    /**
     * The annotation names idSensorMeasurement, the child field that ties rows back to
     * sensorMeasurementId.
     */
    @TableDepedency("idSensorMeasurement")
    public List<SensorItemMeasurementModel> itemMeasurements;

    /**
     * build sets -1 to mean no battery reading; parseJSON leaves it null when the key is missing.
     */
    public Integer watchBatteryPercentage;
    public Boolean published;

    /**
     * Uses SQLite's ignore strategy on insert, so a row whose primary key already exists is
     * skipped instead of replaced or raising an error.
     */
    @Override
    protected int insertConflictAlgorithm() {
        return SQLiteDatabase.CONFLICT_IGNORE;
    }

    public static SensorMeasurementModel build(long userId, String nodeId){
        SensorMeasurementModel model = new SensorMeasurementModel();
        model.UserId = userId;
        model.Timestamp = DateUtils.fullTimestamp();
        model.itemMeasurements = new ArrayList<SensorItemMeasurementModel>();
        model.nodeId = nodeId;
        model.watchBatteryPercentage = -1;
        // The id is the decimal digits of userId followed by the Unix seconds, e.g. user 42 at
        // 1700000000 s gives 421700000000; two builds for one user in the same second get the same
        // id, and Long.valueOf throws NumberFormatException once the digits exceed the long range.
        String id = "" + userId + (System.currentTimeMillis() / 1000L);
        model.sensorMeasurementId = Long.valueOf(id);
        model.published = false;

        return model;
    }

    /**
     * Needs itemMeasurements to be non-null, as build and parseJSON leave it; on a bare new
     * instance this throws NullPointerException.
     */
    public void add(SensorItemMeasurementModel itemMeasurement){
        itemMeasurements.add(itemMeasurement);
    }

    /**
     * Every top-level key is optional except SensorItemMeasures, whose absence throws
     * JSONException; items are parsed in array order and keep a null idSensorMeasurement.
     */
    public static SensorMeasurementModel parseJSON(JSONObject object) throws JSONException{
        SensorMeasurementModel model = new SensorMeasurementModel();
        if(object.has("Id")){
            model.sensorMeasurementId = object.getLong("Id");
        }
        if(object.has("UserId")){
            model.UserId = object.getLong("UserId");
        }
        if(object.has("Timestamp")){
            model.Timestamp = object.getString("Timestamp");
        }
        if(object.has("PhoneAppVersion")){
            model.phoneVersion = object.getString("PhoneAppVersion");
        }
        if(object.has("WatchAppVersion")){
            model.watchVersion = object.getString("WatchAppVersion");
        }
        if(object.has("WatchBatteryPercentage")){
            model.watchBatteryPercentage = object.getInt("WatchBatteryPercentage");
        }
        if(object.has("published")){
            model.published = object.getBoolean("published");
        }
        model.itemMeasurements = new ArrayList<SensorItemMeasurementModel>();
        JSONArray jsonArray = object.getJSONArray("SensorItemMeasures");
        for(int i = 0; i < jsonArray.length(); i++){
            model.itemMeasurements.add(SensorItemMeasurementModel.parseJSON(jsonArray.getJSONObject(i)));
        }

        if(object.has("nodeId")){
            model.nodeId = object.getString("nodeId");
        }

        return model;
    }

    /**
     * Id, UserId, Timestamp, WatchBatteryPercentage and published are put even when null, which
     * JSONObject.put turns into an absent key, while the two versions and nodeId are guarded
     * explicitly; each item is nested through its own getJson.
     */
    public JSONObject getJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("Id", sensorMeasurementId);
            json.put("UserId", UserId);
            json.put("Timestamp", Timestamp);
            if(phoneVersion != null)
                json.put("PhoneAppVersion", phoneVersion);
            if(watchVersion != null)
                json.put("WatchAppVersion", watchVersion);

            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < itemMeasurements.size(); i++){
                jsonArray.put(itemMeasurements.get(i).getJson());
            }
            json.put("SensorItemMeasures", jsonArray);

            if(nodeId!=null){
                json.put("nodeId", nodeId);
            }

            json.put("WatchBatteryPercentage", watchBatteryPercentage);
            json.put("published", published);
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Every field gets a default first (zeros, vmc -1, device_id NULL, zeroed accelerometer and
     * position), then the loop overwrites values from matching rows, a later row of the same Type
     * winning. Any exception, such as a null Type or Average, is printed and what was built so far
     * is returned.
     */
    public JSONObject getOldJson() {
        JSONObject json = new JSONObject();
        try {
            // Both values are Unix seconds truncated by integer division; local_timestamp passes
            // the same parsed instant through DateUtils.utcToLocal first.
            json.put("timestamp", DateUtils.dateFromFullTimestamp(Timestamp).getTime() / 1000L);
            json.put("local_timestamp", DateUtils.utcToLocal(DateUtils.dateFromFullTimestamp(Timestamp).getTime()).getTime() / 1000L);

            json.put("avg_bpm", 0);
            json.put("avg_light_level", 0);
            json.put("activity", 0);
            json.put("vmc", -1);
            json.put("device_id", "NULL");

            // accelerometer and position are added to json before the loop fills them; the later
            // puts still appear in the output because json holds these same instances.
            JSONObject accelerometer = new JSONObject();
            accelerometer.put("avg_x", 0);
            accelerometer.put("var_x", 0);
            accelerometer.put("avg_y", 0);
            accelerometer.put("var_y", 0);
            accelerometer.put("avg_z", 0);
            accelerometer.put("var_z", 0);
            json.put("accelerometer", accelerometer);

            JSONObject position = new JSONObject();
            position.put("lat", 0);
            position.put("lon", 0);
            position.put("alt", 0);
            json.put("position", position);

            // 101.93679918451 = 1000 / 9.81, converts m/s² to milli-g
            for(int i = 0; i < itemMeasurements.size(); i++){
                if(itemMeasurements.get(i).Type.compareTo("Heartrate")==0){
                    json.put("avg_bpm",itemMeasurements.get(i).Average);
                }
                else if(itemMeasurements.get(i).Type.compareTo("AccelerometerX") == 0){
                    accelerometer.put("avg_x", itemMeasurements.get(i).Average * 101.93679918451);
                    // Variance is the square of the scaled standard deviation, e.g. StdDev 0.0981
                    // m/s² scales to about 10 milli-g and gives var_x about 100.
                    accelerometer.put("var_x", Math.pow(itemMeasurements.get(i).StdDev * 101.93679918451, 2));
                }
                else if(itemMeasurements.get(i).Type.compareTo("AccelerometerY") == 0){
                    accelerometer.put("avg_y", itemMeasurements.get(i).Average * 101.93679918451);
                    accelerometer.put("var_y", Math.pow(itemMeasurements.get(i).StdDev * 101.93679918451, 2));
                }
                else if(itemMeasurements.get(i).Type.compareTo("AccelerometerZ") == 0){
                    accelerometer.put("avg_z", itemMeasurements.get(i).Average * 101.93679918451);
                    accelerometer.put("var_z", Math.pow(itemMeasurements.get(i).StdDev * 101.93679918451, 2));
                }
                else if(itemMeasurements.get(i).Type.compareTo("LocationLat") == 0){
                    // Location, light and VMC rows supply Magnitude rather than Average.
                    position.put("lat", itemMeasurements.get(i).Magnitude);
                }
                else if(itemMeasurements.get(i).Type.compareTo("LocationLon") == 0){
                    position.put("lon", itemMeasurements.get(i).Magnitude);
                }
                else if(itemMeasurements.get(i).Type.compareTo("LocationAlt") == 0){
                    position.put("alt", itemMeasurements.get(i).Magnitude);
                }
                else if(itemMeasurements.get(i).Type.compareTo("Light") == 0){
                    json.put("avg_light_level", itemMeasurements.get(i).Magnitude);
                }
                else if(itemMeasurements.get(i).Type.compareTo("VMC") == 0){
                    json.put("vmc", itemMeasurements.get(i).Magnitude);
                }
            }

            // Computed from the whole item list by SensorUtils after the loop, replacing the 0
            // default.
            json.put("activity", SensorUtils.getOldActivityScaleValue(itemMeasurements));
        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }

}
