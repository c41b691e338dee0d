/*
 * Receives messages from a connected wearable node and stores the server timestamp sent with them
 * in preferences, one kept for sensor data and one for surveys.
 */
package com.evtevio.happimeter.services;

import androidx.annotation.NonNull;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;

public class DateMessageService extends WearableListenerService {
    private static final String TAG = DateMessageService.class.getSimpleName();

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        LogUtils.log( TAG, "onMessageReceived()" );
        // Initialization is done on each message, before any preference is written.
        HMAplication.initialize( getApplicationContext() );

        // The payload is "key=value". "sensor" and "survey" set their timestamps and other keys
        // are ignored.
        String msg = new String( messageEvent.getData() );
        // Splits on every equals sign, so sep[1] holds only the text up to any second one.
        String[] sep = msg.split("=");

        if ( sep[0].compareTo( "sensor" ) == 0 ) {
            PreferenceData.setLastServerSensorTimestamp( sep[1] );
        } else if ( sep[0].compareTo( "survey" ) == 0 ) {
            PreferenceData.setLastSurveyServerTimestamp( sep[1] );
        }
    }
}
