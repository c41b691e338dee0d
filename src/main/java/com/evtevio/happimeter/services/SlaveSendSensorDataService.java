/*
 * Uploads every stored sensor measurement row whose published column is 0, one row at a time,
 * using the token of the user connected for that row's node. Rows posted successfully are marked
 * published and updated, and failed posts stay unpublished for the next run. Rows without item
 * measurements or without a connected user are deleted. The static running flag keeps a second
 * intent from repeating the work while a pass is in progress.
 */
package com.evtevio.happimeter.services;

import android.app.IntentService;
import android.content.Intent;

import br.ixtevan.reflectiondatabase.exception.QueryException;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.api.services.SensorServices;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.models.ConnectionUserModel;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.List;

public class SlaveSendSensorDataService extends IntentService {

    private static final String TAG = SlaveSendSensorDataService.class.getSimpleName();
    /**
     * The flag is static, so every instance shares it; it is cleared at the end of onHandleIntent
     * and again in onDestroy.
     */
    private static boolean running = false;

    public SlaveSendSensorDataService() {
        super("SlaveSendSensorDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent that arrives during a pass is dropped, not queued for later.
        if(running) {
            return;
        }

        running = true;
        LogUtils.log(TAG, "STARTED");

        try {
            List<SensorMeasurementModel> measurements = Select.from(SensorMeasurementModel.class)
                    .where("published", "0", WHERE_COMPARATION.EQUAL).execute();


            if(measurements != null && measurements.size() > 0) {

                for(int i=0; i<measurements.size(); i++) {

                    // Connectivity is checked per row, so a connection lost mid-pass skips the
                    // remaining rows while the loop still walks and logs each one.
                    if(NetworkUtils.isOnline(this)) {

                        LogUtils.log("SendSensorService", "SENDING : " + (i + 1) + "/" + measurements.size());
                        SensorMeasurementModel m = measurements.get(i);


                        ConnectionUserModel user = PreferenceData.getUserConnectedForDevice(m.nodeId);




                        //check if we have measurements and a connected user for the device
                        if(m.itemMeasurements != null && m.itemMeasurements.size() > 0 && user != null) {


                            // This call blocks on the worker thread of onHandleIntent and returns
                            // whether the server accepted the row.
                            boolean published = SensorServices.postSensorSync(this, m, user.userToken);

                            if(published) {
                                LogUtils.log("SendSensorService", "OK");

                                measurements.get(i).published = true;
                                measurements.get(i).update();
                            }
                            else {
                                LogUtils.log("SendSensorService", "FAIL");

                            }
                        }
                        else {
                            //we need to delete this
                            m.delete();
                        }

                    }
                    else {
                        LogUtils.log("SendSensorService", "NO INTERNET");
                    }


                }
            }

        } catch (QueryException e) {
            e.printStackTrace();
        }


        running = false;

    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

}
