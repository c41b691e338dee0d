/*
 * Builds a survey measurement record from a JSON object, so that the record can be stored through
 * its DaoModel base. Each scalar field is copied only when its key is present, and absent keys
 * leave the field null. The nested item list is then built by handing each array element to
 * SurveyItemMeasurementModel.parseJSON. The annotations mark the primary key and tie the child
 * items to this record by "idSurveyMeasurement".
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;
import br.ixtevan.reflectiondatabase.model.TableDepedency;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyMeasurementModel extends DaoModel {

    @PrimaryKey
    public Integer surveyMeasurementId;

    public Integer UserId;
    public String Timestamp;
    public Integer IdFromWatch;
    public String TimestampArrivedOnPhone;
    public Boolean IsUploadedToServer;

    public Double Longitude;
    public Double Latitude;
    public Double Altitude;

    @TableDepedency("idSurveyMeasurement")
    public List<SurveyItemMeasurementModel> itemMeasurements;

    public static SurveyMeasurementModel parseJSON(JSONObject jsonObject) throws JSONException {
        SurveyMeasurementModel model = new SurveyMeasurementModel();

        // The JSON key "Id" feeds the primary key. In org.json, has() is true even for an explicit
        // JSON null, so a null value still reaches getInt and throws JSONException.
        if (jsonObject.has("Id"))
            model.surveyMeasurementId = jsonObject.getInt("Id");
        if (jsonObject.has("UserId"))
            model.UserId = jsonObject.getInt("UserId");
        if (jsonObject.has("Timestamp"))
            model.Timestamp = jsonObject.getString("Timestamp");
        if (jsonObject.has("IdFromWatch"))
            model.IdFromWatch = jsonObject.getInt("IdFromWatch");
        if (jsonObject.has("TimestampArrivedOnPhone"))
            model.TimestampArrivedOnPhone = jsonObject.getString("TimestampArrivedOnPhone");
        if (jsonObject.has("IsUploadedToServer"))
            model.IsUploadedToServer = jsonObject.getBoolean("IsUploadedToServer");

        if (jsonObject.has("Longitude"))
            model.Longitude = jsonObject.getDouble("Longitude");
        if (jsonObject.has("Latitude"))
            model.Latitude = jsonObject.getDouble("Latitude");
        if (jsonObject.has("Altitude"))
            model.Altitude = jsonObject.getDouble("Altitude");

        // The list is always replaced. An empty JSON array gives an empty list, never null.
        model.itemMeasurements = new ArrayList<>();
        // Unlike the scalar fields, this array is required. If the key is missing, getJSONArray
        // throws and the whole parse fails.
        JSONArray jsonArray = jsonObject.getJSONArray("SurveyItemMeasurement");
        for (int i = 0; i < jsonArray.length(); i++) {
            SurveyItemMeasurementModel item = SurveyItemMeasurementModel.parseJSON(jsonArray.getJSONObject(i));
            model.itemMeasurements.add(item);
        }
        return model;
    }

}
