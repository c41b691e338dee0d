package com.evtevio.happimeter.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevio.core.utils.CoreConnectionUtils;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.WearPath;
import com.evtevio.happimeter.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class : ConnectionUtils
 * <p>
 * Description : Keeps the watches connected to the phone and talks to them through the Wear data layer
 * <p>
 * Capability watches are the reachable watches that announce the watch app's capability
 * (CAPABILITY_WATCH_APP); default watches are the other connected watches, which lack the app. Both
 * lists are refreshed on every initialize and on each capability change, and a change of either is
 * sent as the local broadcast BROADCAST_CAPABILITY_WATCH_CHANGED or BROADCAST_DEFAULT_WATCH_CHANGED.
 */
public class ConnectionUtils extends CoreConnectionUtils implements CapabilityClient.OnCapabilityChangedListener {

    /*
     * Attributes
     */
    private static final String TAG = "ConnectionUtils";

    /**
     * The capability the watch app declares, by which the phone finds the watches that have it.
     */
    public static final String CAPABILITY_WATCH_APP = "happimeter_watch_app";

    private static ConnectionUtils instance;

    private CapabilityClient mCapabilityClient;

    /**
     * Each update puts a new list here rather than changing the old one, so a screen holding the
     * old list sees no change until it asks again.
     */
    private ArrayList<Node> capabilityWatches = new ArrayList<>();
    private ArrayList<Node> defaultWatches = new ArrayList<>();

    /*
     * Constructor
     */

    private ConnectionUtils(Context context) {
        super(context);
        mCapabilityClient = Wearable.getCapabilityClient(mContext);
        mCapabilityClient.addListener(this, CAPABILITY_WATCH_APP);
    }

    /*
     * Public methods
     */

    /**
     * Method that creates the instance on the first call and refreshes the watch lists on every call
     *
     * @param context from where the call is triggered
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new ConnectionUtils(context.getApplicationContext());
        }
        instance.refreshWatches();
    }

    /**
     * Method that returns the instance made by initialize
     *
     * @return the instance, null before initialize and after terminate
     */
    public static ConnectionUtils getInstance() {
        return instance;
    }

    /**
     * Method that stops listening to the watches and drops the instance
     */
    public void terminate() {
        mCapabilityClient.removeListener(this, CAPABILITY_WATCH_APP);
        instance = null;
    }

    /**
     * Method that tells whether any watch is connected, with the app or without it
     *
     * @return true when either list holds a watch
     */
    public boolean hasWatch() {
        return capabilityWatches.size() > 0 || defaultWatches.size() > 0;
    }

    /**
     * Method that returns the reachable watches with the watch app
     *
     * @return the current list
     */
    public ArrayList<Node> getCapabilityWatches() {
        return capabilityWatches;
    }

    /**
     * Method that returns the connected watches without the watch app
     *
     * @return the current list
     */
    public ArrayList<Node> getDefaultWatches() {
        return defaultWatches;
    }

    /**
     * Method that returns the watch the phone's settings refer to: the first watch with the app
     *
     * @return its node id, or null when no watch has the app
     */
    public String getMainNodeId() {
        if (capabilityWatches.size() > 0) {
            return capabilityWatches.get(0).getId();
        }
        return null;
    }

    /**
     * Method that asks a watch to switch its workshop mode on or off. The watch answers with its new
     * state on the /workshopmode data item, which WorkshopmodeService stores.
     *
     * @param node the watch, or null for the main watch
     */
    public void callWorkshop(Node node) {
        String nodeId = (node != null) ? node.getId() : getMainNodeId();
        if (nodeId == null) {
            return;
        }
        sendMessage(nodeId, WearPath.ASSET_WORKSHOP_MODE, "toggle".getBytes(), null, null);
    }

    /**
     * Method that opens an intent on one watch
     *
     * @param intent to open
     * @param node   the watch
     */
    public void openRemoteIntent(Intent intent, Node node) {
        RemoteIntent.startRemoteActivity(mContext, intent, null, node.getId());
    }

    /**
     * Method that opens an intent on every watch without the app
     *
     * @param intent to open
     */
    public void openRemoteIntentDefault(Intent intent) {
        for (int i = 0; i < defaultWatches.size(); i++) {
            openRemoteIntent(intent, defaultWatches.get(i));
        }
    }

    /**
     * Method that opens an intent on every watch with the app
     *
     * @param intent to open
     */
    public void openRemoteIntentCapable(Intent intent) {
        for (int i = 0; i < capabilityWatches.size(); i++) {
            openRemoteIntent(intent, capabilityWatches.get(i));
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        LogUtils.log(TAG, "onCapabilityChanged()");
        setCapabilityWatches(capabilityInfo.getNodes());
        refreshDefaultWatches();
    }

    /*
     * Private methods
     */

    /**
     * The capable watches come first, since the default watches are the connected ones left.
     */
    private void refreshWatches() {
        mCapabilityClient.getCapability(CAPABILITY_WATCH_APP, CapabilityClient.FILTER_REACHABLE).addOnSuccessListener(new OnSuccessListener<CapabilityInfo>() {
            @Override
            public void onSuccess(CapabilityInfo capabilityInfo) {
                setCapabilityWatches(capabilityInfo.getNodes());
                refreshDefaultWatches();
            }
        });
    }

    private void refreshDefaultWatches() {
        Wearable.getNodeClient(mContext).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                ArrayList<Node> watches = new ArrayList<>();
                for (int i = 0; i < nodes.size(); i++) {
                    if (indexOf(capabilityWatches, nodes.get(i).getId()) == -1) {
                        watches.add(nodes.get(i));
                    }
                }
                if (!sameNodes(defaultWatches, watches)) {
                    defaultWatches = watches;
                    sendBroadcast(R.string.BROADCAST_DEFAULT_WATCH_CHANGED);
                }
            }
        });
    }

    private void setCapabilityWatches(Collection<Node> nodes) {
        ArrayList<Node> watches = new ArrayList<>(nodes);
        if (!sameNodes(capabilityWatches, watches)) {
            capabilityWatches = watches;
            sendBroadcast(R.string.BROADCAST_CAPABILITY_WATCH_CHANGED);
        }
    }

    private void sendBroadcast(int action) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(action)));
    }

    /**
     * Lists hold the same watches when they have the same node ids, in any order.
     */
    private static boolean sameNodes(ArrayList<Node> nodes, ArrayList<Node> others) {
        if (nodes.size() != others.size()) {
            return false;
        }
        for (int i = 0; i < others.size(); i++) {
            if (indexOf(nodes, others.get(i).getId()) == -1) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(ArrayList<Node> nodes, String nodeId) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getId().equals(nodeId)) {
                return i;
            }
        }
        return -1;
    }
}
