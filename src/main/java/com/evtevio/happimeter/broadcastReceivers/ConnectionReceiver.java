/*
 * Reacts to a system broadcast in two ways. When a user is logged in and the device is online, it
 * starts the survey and sensor upload services for whichever local table still holds rows. It then
 * relays the current online state inside the app as a local broadcast, which Controller listens
 * for.
 */
package com.evtevio.happimeter.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.services.SendSensorDataService;
import com.evtevio.core.services.SendSurveyDataService;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.PreferenceData;

public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log("ConnectionReceiver", "onReceive()");
        // Initialized here before isUserLogged is read below, since this receiver runs on its own
        // broadcast rather than from a screen.
        PreferenceData.initialize(context);

        if (PreferenceData.isUserLogged() && NetworkUtils.isOnline(context)) {
            // Each service is started only when its table has pending rows, so an empty table
            // costs no service start.
            if (DaoModel.rowCount(SurveyModel.class) > 0) {
                context.startService(new Intent(context.getApplicationContext(), SendSurveyDataService.class));
            }
            if (DaoModel.rowCount(SensorMeasurementModel.class) > 0) {
                context.startService(new Intent(context.getApplicationContext(), SendSensorDataService.class));
            }
        }

        // Sent even when the user is logged out or nothing was uploaded, so in-app listeners hear
        // every connection change.
        Intent intentLocalBroadcast = new Intent(context.getString(R.string.BROADCAST_INTENET_CONNECTION));
        // Online status is checked again here rather than reused from the condition above.
        intentLocalBroadcast.putExtra(context.getString(R.string.NETWORK_STATUS), NetworkUtils.isOnline(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentLocalBroadcast);
    }
}
