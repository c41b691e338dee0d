/* Stand-in for Firebase Cloud Messaging (firebase-messaging), which is not served here: the service that push messages and new tokens are handed to. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Class : FirebaseMessagingService
 * <p>
 * Description : An Android service the push service calls with each new registration token and
 * each data message. No push service runs here: a run delivers by calling onNewToken or
 * onMessageReceived on the service, as the push service would.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called with a new registration token of this app instance.
     *
     * @param token the token
     */
    public void onNewToken(String token) {
    }

    /**
     * Called with each message received.
     *
     * @param remoteMessage the message
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
