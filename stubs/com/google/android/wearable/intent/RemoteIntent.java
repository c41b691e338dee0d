/* Stand-in for RemoteIntent of the Wear support library (com.google.android.support:wearable), which is not served and whose paired watch cannot be had here: records the intents the app asks to open on a watch. */
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class : RemoteIntent
 * <p>
 * Description : Opens an intent on another device of the Wear network. No other device is here:
 * each intent is recorded in startedIntents for a run to read, and the result receiver, if any,
 * is told RESULT_OK.
 */
public final class RemoteIntent {

    public static final int RESULT_OK = 0;

    /**
     * Every intent asked to be opened, oldest first.
     */
    public static final List<StartedIntent> startedIntents = Collections.synchronizedList(new ArrayList<StartedIntent>());

    private RemoteIntent() {
    }

    /**
     * An intent asked to be opened, and the node it was meant for (null when none was named).
     */
    public static final class StartedIntent {
        public final Intent intent;
        public final String nodeId;

        StartedIntent(Intent intent, String nodeId) {
            this.intent = intent;
            this.nodeId = nodeId;
        }
    }

    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        startRemoteActivity(context, intent, resultReceiver, null);
    }

    /**
     * @param nodeId the node to open the intent on
     */
    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver, String nodeId) {
        startedIntents.add(new StartedIntent(new Intent(intent), nodeId));
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_OK, null);
        }
    }
}
