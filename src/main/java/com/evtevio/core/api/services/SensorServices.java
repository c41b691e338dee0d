package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.utils.LogUtils;

import org.json.JSONArray;

public class SensorServices {

    //region Constructor

    public SensorServices(){}

    //endregion Constructor

    //region Methods

    public static boolean postSensorSync(Context context, SensorMeasurementModel model){
        // Passes a null token, so HMConnection.connectSync uses the default one.
        return postSensorSync(context, model, null);
    }

    /**
     * userToken is the last parameter here, unlike the other services, where it comes before the
     * model or callback.
     */
    public static boolean postSensorSync(Context context, SensorMeasurementModel model, String userToken){
        LogUtils.log("SensorServices", "postSensorSync()");

        // The body is a JSON array, so one measurement is sent as a one-element list.
        JSONArray data = new JSONArray();
        data.put(model.getJson());
        boolean ok = HMConnection.connectSync(context, HMConnection.ConnectionMethod.POST, "v2/sensors", data, userToken);

        LogUtils.log("SensorServices", "=NEW : " + ok + "=");
        return ok;
    }

    //endregion Methods
}
