/*
 * Handles Firebase Cloud Messaging: a new push token is stored and, when a user is logged in, sent
 * to the server, while an incoming data message is turned into a local notification.
 * onMessageReceived reads optional title, message, sound, vibrate and channel values from the data
 * map and hands them to sendNotification, which sets up the channel and posts the notification.
 * Messages without a message value produce no notification.
 */
package com.evtevio.happimeter.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.activities.SplashActivity;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.Map;

public class HMMessagingService extends FirebaseMessagingService {
    private static final String TAG = HMMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(@NonNull String pushToken) {
        LogUtils.log( TAG, "onNewToken()" );
        PreferenceData.setPushToken(pushToken);

        // Without a logged-in user the token is only kept locally.
        if (PreferenceData.isUserLogged()) {
            AuthServices.pushTokenUpdated = false;
            AuthServices.updatePushToken( this, pushToken, null );
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        LogUtils.log( TAG, "onMessageReceived()" );

        Map<String, String> extras = remoteMessage.getData();

        String title = null;
        String msg = null;
        String sound = null;
        boolean vibrate = false;
        // Used as the channel id when the message names none.
        String channel = "Happimeter";

        if ( extras.containsKey("title") ) {
            title = extras.get("title");
        }

        if ( extras.containsKey("message") ) {
            msg = extras.get("message");
        }

        if ( extras.containsKey("sound") ) {
            sound = extras.get("sound");
        }

        if ( extras.containsKey("vibrate") ) {
            // parseBoolean is true only for "true" in any letter case; any other value, or none,
            // leaves vibration off.
            vibrate = Boolean.parseBoolean(extras.get("vibrate"));
        }


        if ( extras.containsKey("channel") ) {
            channel = extras.get("channel");
        }

        if ( msg != null ) {
            sendNotification( getApplicationContext(), channel, msg, title, sound, vibrate );
        }
    }

    public static void sendNotification( Context context, String channel, String message, String title, String sound, boolean vibrate ) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire only once; FLAG_IMMUTABLE keeps its contents fixed
        // after creation.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel string serves as both the channel's id and its visible name.
        NotificationChannel notificationChannel = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT);

        if ( sound != null ) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            // The sound names a file in res/raw and is attached to the channel, not to the
            // notification. Android keeps a channel's sound as it was first created, so later
            // calls with the same channel id and another sound keep the old one.
            notificationChannel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), audioAttributes );
        }
        notificationManager.createNotificationChannel( notificationChannel );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setLargeIcon( BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher) )
                .setSmallIcon( R.drawable.ic_notification )
                .setContentText( message )
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText( message ))
                .setContentIntent(pendingIntent);


        // Set notification title
        if ( title != null ) {
            builder.setContentTitle( title );
        } else {
            builder.setContentTitle( context.getString(R.string.app_name) );
        }

        // Set vibration pattern
        if ( vibrate ) {
            // The pattern alternates off and on times in milliseconds: start at once, then vibrate
            // for 1000 ms.
            builder.setVibrate( new long[]{0, 1000} );
        } else {
            // A lone zero delay with no on time leaves the device still.
            builder.setVibrate( new long[]{0} );
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify( 0, builder.build() );
    }
}
