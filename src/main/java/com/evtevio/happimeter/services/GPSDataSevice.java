/*
 * On a message from a wearable, requests a fresh location and publishes the latitude, longitude
 * and altitude of each reported fix to the data layer under /location. The service also manages a
 * foreground notification around binding: when the last client unbinds it goes to the foreground,
 * unless the unbind came with a configuration change, and a rebind takes it out of the foreground
 * and clears the flag. The notification is built on the Location update channel, which
 * onMessageReceived creates.
 */
package com.evtevio.happimeter.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.activities.SplashActivity;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.HMLocationManager;

import org.json.JSONObject;

public class GPSDataSevice extends WearableListenerService {
    private static final String TAG = GPSDataSevice.class.getSimpleName();
    /**
     * Set by onConfigurationChanged and cleared by onRebind; while it is true, onUnbind skips
     * startForeground.
     */
    private boolean mChangingConfiguration = false;

    private static final int NOTIFICATION_ID = 12345678;

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        HMAplication.initialize( getApplicationContext() );

        // The listener only logs permission requests and failures; a successful fix is the only
        // case that sends data.
        HMLocationManager locationManager = HMLocationManager.newManager(this, new HMLocationManager.HMLocationManagerListener() {
            @Override
            public void didNeedPermission(String[] permissions) {
                LogUtils.log( TAG, "didNeedPermission - " );
            }

            @Override
            public void didUpdateLocation(Location location, String locationName) {
                LogUtils.log( TAG, "didUpdateLocation" );

                updateLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
            }

            @Override
            public void didFailUpdatingLocation(int errorId, String errorMsg) {
                LogUtils.log( TAG, "didFailUpdatingLocation - " + errorMsg );
            }
        });
        locationManager.updateLocation( true );

        // getNotification uses this channel id, so the channel must exist before startForeground.
        createNotificationChannel();
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id must match the one passed to NotificationCompat.Builder in getNotification;
        // re-creating a channel with an existing id does not add a second one.
        NotificationChannel channel = new NotificationChannel( "Location update", "Updating location", NotificationManager.IMPORTANCE_DEFAULT );
        notificationManager.createNotificationChannel( channel );
    }

    private Notification getNotification() {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // The content intent opens SplashActivity when the notification is tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        return new NotificationCompat.Builder(this, "Location update")
                .setContentText("Happimeter is updating your location")
                .setContentTitle("Happimeter")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker("Happimeter is updating your location")
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mChangingConfiguration = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (!mChangingConfiguration) {
            // Only reached when no configuration change was recorded since the last rebind.
            startForeground(NOTIFICATION_ID, getNotification());
        }
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        // Removes the notification as well, since true is passed.
        stopForeground(true);
        mChangingConfiguration = false;
        super.onRebind(intent);
    }

    /**
     * Static, so it can send a position without a service instance; the values go out as one JSON
     * object with latitude, longitude and altitude keys.
     */
    public static void updateLocation( double latitude, double longitude, double altitude ) {
        try {
            JSONObject json = new JSONObject();
            json.put( "latitude", latitude );
            json.put( "longitude", longitude );
            json.put( "altitude", altitude );

            ConnectionUtils.getInstance().syncData("/location", json,
                    new OnSuccessListener<DataItem>() {
                        @Override
                        public void onSuccess(DataItem dataItem) {
                            LogUtils.log( TAG, "[SUCCESS]didUpdateLocation" );
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            LogUtils.log( TAG, "[FAILURE]didUpdateLocation" );
                        }
                    });

        } catch (Exception e) {
            // JSON or sync errors are printed and the fix is dropped.
            e.printStackTrace();
        }
    }
}
