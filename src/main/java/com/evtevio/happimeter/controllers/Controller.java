/*
 * Base for screen controllers. It turns three in-app local broadcasts (connection status, updated
 * profile, updated prediction) into Handler messages, and lets subclasses post their own result
 * codes to the same handlers. Screens register Handlers with addHandler and send requests through
 * handleMessage. They must call destroy so the receivers registered in the constructor are
 * released. Subclasses number their own codes with small integers, while the four shared codes
 * below come from resource ids.
 */
package com.evtevio.happimeter.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;

import java.util.ArrayList;
import java.util.List;

public abstract class Controller {
    protected static final String TAG = "Controller";

    /**
     * Shared codes posted by the receivers at the end of this class; their values come from
     * generated resource ids, not the small numbers the subclasses use.
     */
    public static final int NO_NETWORK = R.id.NO_NETWORK;
    public static final int OK_NETWORK = R.id.OK_NETWORK;
    public static final int ME_UPDATED = R.id.ME_UPDATED;
    public static final int PREDICTION_UPDATED = R.id.PREDICTION_UPDATED;

    /**
     * Targets of notifyHandlers; addHandler keeps each handler at most once.
     */
    private final List<Handler> handlers = new ArrayList<>();

    /**
     * Used by subclasses for service calls and dialogs, and by destroy to reach the same
     * LocalBroadcastManager.
     */
    Context mContext;
    public Controller(Context context) {
        mContext = context;

        // These three registrations are undone in destroy(), which the screen that made the
        // controller calls when it is destroyed.
        LocalBroadcastManager.getInstance(context).registerReceiver(networkBroadcast, new IntentFilter(context.getString(R.string.BROADCAST_INTENET_CONNECTION)));
        LocalBroadcastManager.getInstance(context).registerReceiver(meBroadcast, new IntentFilter(context.getString(R.string.BROADCAST_UPDATED_ME)));
        LocalBroadcastManager.getInstance(context).registerReceiver(predictionBroadcast, new IntentFilter(context.getString(R.string.BROADCAST_UPDATED_PREDICTION)));
    }

    /**
     * Until this runs, LocalBroadcastManager keeps the three receivers, and through them this
     * controller and its context.
     */
    public void destroy() {
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(networkBroadcast);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(meBroadcast);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(predictionBroadcast);
        }
    }

    public abstract boolean handleMessage(int what, Object obj);
    /**
     * Form for requests that carry no payload; obj reaches the subclass as null.
     */
    public boolean handleMessage(int what) {
        return handleMessage(what, null);
    }

    /**
     * The contains check prevents a handler registered twice from getting each message twice.
     */
    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }
    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Each handler gets its own Message, because a Message can be sent to only one target.
     * sendToTarget queues it on that handler's looper, so delivery happens later, not inside this
     * call.
     */
    final void notifyHandlers(int what, Object obj) {
        if (!handlers.isEmpty()) {
            for (Handler handler: handlers) {
                Message.obtain(handler, what, obj).sendToTarget();
            }
        }
    }

    private BroadcastReceiver networkBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The status carried by ConnectionReceiver's broadcast decides; the live check is used
            // only as the default when the extra is missing.
            if (intent.getBooleanExtra(context.getString(R.string.NETWORK_STATUS), NetworkUtils.isOnline(context))) {
                notifyHandlers(OK_NETWORK, null);
            } else {
                notifyHandlers(NO_NETWORK, null);
            }
        }
    };
    private BroadcastReceiver meBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyHandlers(ME_UPDATED, null);
        }
    };
    private BroadcastReceiver predictionBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyHandlers(PREDICTION_UPDATED, null);
        }
    };
}
