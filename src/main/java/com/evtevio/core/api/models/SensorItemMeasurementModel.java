/*
 * One summary statistic row for a single sensor type: count, mean, standard deviation, magnitude,
 * three quantiles and range. Rows come either from local values through build or from JSON through
 * parseJSON, and are written out with getJson. idSensorMeasurement links a row to its parent
 * measurement and neither factory sets it. SensorMeasurementModel keeps a list of these rows and
 * serialises each through getJson.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorItemMeasurementModel extends DaoModel {
    /**
     * Matched by exact string in SensorMeasurementModel.getOldJson, for example Heartrate,
     * AccelerometerX or Light.
     */
    public String Type;
    public Long idSensorMeasurement;
    public Integer NumberOfMeasures;

    public Double Average;
    public Double StdDev;
    public Double Magnitude;
    public Double Quantile1;
    public Double Quantile2;
    public Double Quantile3;
    public Double Min;
    public Double Max;

    /**
     * Leaves idSensorMeasurement null until it is set elsewhere.
     */
    public static SensorItemMeasurementModel build(String type, Integer numberOfMeasures, Double average,
                                                   Double stdDev, Double magnitude, Double quantile1, Double quantile2,
                                                   Double quantile3, Double min, Double max){
        SensorItemMeasurementModel model = new SensorItemMeasurementModel();
        model.Type = type;
        model.NumberOfMeasures = numberOfMeasures;
        model.Average = average;
        model.StdDev = stdDev;
        model.Magnitude = magnitude;
        model.Quantile1 = quantile1;
        model.Quantile2 = quantile2;
        model.Quantile3 = quantile3;
        model.Min = min;
        model.Max = max;

        return model;
    }

    /**
     * Every key is optional: a missing key leaves its field null, while a present key holding a
     * non-numeric value for a number field throws JSONException. The SensorMeasurementId key that
     * getJson writes is not read here, so a round trip leaves idSensorMeasurement null.
     */
    public static SensorItemMeasurementModel parseJSON(JSONObject object) throws JSONException{
        SensorItemMeasurementModel model = new SensorItemMeasurementModel();
        if(object.has("Type")){
            model.Type = object.getString("Type");
        }
        if(object.has("NumberOfMeasures")){
            model.NumberOfMeasures = object.getInt("NumberOfMeasures");
        }
        if(object.has("Average")){
            model.Average = object.getDouble("Average");
        }
        if(object.has("StdDev")){
            model.StdDev = object.getDouble("StdDev");
        }
        if(object.has("Magnitude")){
            model.Magnitude = object.getDouble("Magnitude");
        }
        if(object.has("Quantile1")){
            model.Quantile1 = object.getDouble("Quantile1");
        }
        if(object.has("Quantile2")){
            model.Quantile2 = object.getDouble("Quantile2");
        }
        if(object.has("Quantile3")){
            model.Quantile3 = object.getDouble("Quantile3");
        }
        if(object.has("Min")){
            model.Min = object.getDouble("Min");
        }
        if(object.has("Max")){
            model.Max = object.getDouble("Max");
        }
        return model;
    }

    /**
     * Writes idSensorMeasurement under SensorMeasurementId. JSONObject.put with a null value
     * removes the key, so null fields are absent from the output; a NaN or infinite double makes
     * put throw, and the error is printed and the partly filled object returned.
     */
    public JSONObject getJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("Type", Type);
            json.put("SensorMeasurementId", idSensorMeasurement);
            json.put("NumberOfMeasures", NumberOfMeasures);
            json.put("Average", Average);
            json.put("StdDev", StdDev);
            json.put("Magnitude", Magnitude);
            json.put("Quantile1", Quantile1);
            json.put("Quantile2", Quantile2);
            json.put("Quantile3", Quantile3);
            json.put("Min", Min);
            json.put("Max", Max);

        }catch (Exception e){
            e.printStackTrace();
        }
        return json;
    }
}
