/*
 * Uploads stored sensor measurements that are not yet published, in batches of up to twenty per
 * intent. Each queued intent runs on the service's worker thread, and the static running flag
 * drops a run that starts while another is still active; onDestroy clears that flag. Rows that
 * post successfully are marked published and updated, so later runs skip them. Failed posts stay
 * unpublished and are retried next time, and rows without item measurements are deleted instead of
 * sent.
 */
package com.evtevio.core.services;

import android.app.IntentService;
import android.content.Intent;

import br.ixtevan.reflectiondatabase.exception.QueryException;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.api.services.SensorServices;
import com.evtevio.core.utils.LogUtils;

import java.util.ArrayList;

public class SendSensorDataService extends IntentService {
    private static final String TAG = "SendSensorDataService";
    private static boolean running = false;

    public SendSensorDataService() {
        super("SendSensorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(running)
            return;
        running = true;
        LogUtils.log(TAG, "STARTED");
        try {
            // The published column is matched against "0", the stored form of false. The limit of
            // 20 bounds each run, and further rows wait for a later intent.
            ArrayList<SensorMeasurementModel> sends = Select.from(SensorMeasurementModel.class)
                    .where("published", "0", WHERE_COMPARATION.EQUAL)
                    .limit(20)
                    .execute();
            if(sends != null && sends.size()>0){
                for(int i=0;i<sends.size();i++){
                    LogUtils.log("SendSensorService", "SENDING : "+(i+1)+"/"+sends.size());
                    SensorMeasurementModel model = sends.get(i);
                    if(model.itemMeasurements != null && model.itemMeasurements.size() > 0) {
                        if(SensorServices.postSensorSync(this, model)){
                            LogUtils.log("SendSensorService", "OK");
                            model.published = true;
                            model.update();
                        }
                        else
                            LogUtils.log("SendSensorService", "FAIL");
                    }
                    else
                        model.delete();
                }
            }
        }
        catch (QueryException e) {
            e.printStackTrace();
        }
        // This line is skipped if an exception other than QueryException escapes; onDestroy then
        // clears the flag.
        running = false;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
