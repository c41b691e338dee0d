/*
 * Applies workshop-mode changes sent by the watch. Each data event's "data" string is parsed, and
 * its "workshopmode" flag plus an optional "from" value are stored through
 * PreferenceData.updateDeviceWorkshopMode.
 */
package com.evtevio.happimeter.services;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkshopmodeService extends WearableListenerService {

    private static final String TAG = WorkshopmodeService.class.getSimpleName();

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        HMAplication.initialize(getApplicationContext());

        // Every event is read regardless of its type, deleted items included.
        for(DataEvent event : dataEvents) {

            DataItem item = event.getDataItem();
            DataMap map = DataMapItem.fromDataItem(item).getDataMap();
            String json = map.getString("data");
            try {
                JSONObject jo = new JSONObject(json);
                // A missing "workshopmode" throws JSONException and that event is skipped; a
                // missing "from" is passed on as null.
                boolean on = jo.getBoolean("workshopmode");

                String from = null;
                if(jo.has("from")) {
                    from = jo.getString("from");
                }
                PreferenceData.updateDeviceWorkshopMode(from, on);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
