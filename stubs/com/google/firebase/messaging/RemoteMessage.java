/* Stand-in for Firebase Cloud Messaging (firebase-messaging), which is not served here: a received push message. */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Class : RemoteMessage
 * <p>
 * Description : A push message and its data payload
 */
public class RemoteMessage {

    private final Map<String, String> data;

    /**
     * @param data the message's data payload, key to value
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    /**
     * @return the data payload
     */
    public Map<String, String> getData() {
        return data;
    }
}
