/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: the in-process data layer, and the calls that let a run act as a paired watch. */
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class : WearableStandIn
 * <p>
 * Description : The data layer Play services would keep, held in this process: one store of data
 * items keyed by wear://&lt;node id&gt;&lt;path&gt;, this phone's node ("phone") and the list of
 * connected watch nodes. A paired watch cannot be had here, so a run plays the watch with the
 * public static methods: connectNode, disconnectNode, putDataItemFrom, sendMessageFrom,
 * getDataItem, and reads what the phone sent in sentMessages.
 * <p>
 * A watch's data changes and messages are delivered, on the main looper, to the app's
 * WearableListenerService subclasses whose manifest intent-filter (action DATA_CHANGED or
 * MESSAGE_RECEIVED, data wear://*&lt;path&gt;) matches, found with the PackageManager. Disabled
 * services get nothing. Items the phone writes are stored and readable from the watch side, but
 * are not delivered to the phone's own services: Play services delivers a change to the other
 * nodes.
 */
public final class WearableStandIn {

    /**
     * Id of this phone's node.
     */
    public static final String LOCAL_NODE_ID = "phone";

    static final Node LOCAL_NODE = new StandInNode(LOCAL_NODE_ID, "Phone", true, new LinkedHashSet<String>());

    private static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    private static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";

    /**
     * Error code of a message sent to a node that is not connected.
     */
    private static final int TARGET_NODE_NOT_CONNECTED = 4000;

    /**
     * Every message the phone sent to a watch node, oldest first.
     */
    public static final List<SentMessage> sentMessages = Collections.synchronizedList(new ArrayList<SentMessage>());

    private static final Object lock = new Object();
    private static final LinkedHashMap<String, StandInNode> nodes = new LinkedHashMap<>();
    private static final LinkedHashMap<String, StoredItem> items = new LinkedHashMap<>();
    private static final List<CapabilityRegistration> capabilityListeners = new ArrayList<>();
    private static int nextRequestId = 1;

    private static Context rememberedContext;
    private static Context servicesContext;
    private static final Map<String, WearableListenerService> services = new HashMap<>();

    private WearableStandIn() {
    }

    /**
     * A message the phone sent.
     */
    public static final class SentMessage {
        public final String nodeId;
        public final String path;
        public final byte[] data;
        public final int requestId;

        SentMessage(String nodeId, String path, byte[] data, int requestId) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
            this.requestId = requestId;
        }
    }

    /* Public methods */

    /**
     * Connects a watch node to the phone, or updates it when the id is already connected.
     * Capability listeners of the capabilities it gains or loses are told.
     *
     * @param id           node id
     * @param displayName  node name
     * @param nearby       whether the node is directly connected
     * @param capabilities capabilities the node offers
     * @return the node
     */
    public static Node connectNode(String id, String displayName, boolean nearby, String... capabilities) {
        StandInNode node = new StandInNode(id, displayName, nearby, new LinkedHashSet<>(Arrays.asList(capabilities)));
        Set<String> changed = new LinkedHashSet<>(node.capabilities);
        synchronized (lock) {
            StandInNode old = nodes.put(id, node);
            if (old != null) {
                changed.addAll(old.capabilities);
            }
        }
        capabilitiesChanged(changed);
        return node;
    }

    /**
     * Disconnects a watch node. Its data items stay.
     *
     * @param id node id
     */
    public static void disconnectNode(String id) {
        StandInNode old;
        synchronized (lock) {
            old = nodes.remove(id);
        }
        if (old != null) {
            capabilitiesChanged(old.capabilities);
        }
    }

    /**
     * Writes a data item as the given watch node, stored as wear://nodeId&lt;path&gt;, and
     * delivers the change to the phone's matching DATA_CHANGED services.
     *
     * @param nodeId  the writing node
     * @param request the item's path and bytes
     * @return the stored item
     */
    public static DataItem putDataItemFrom(String nodeId, PutDataRequest request) {
        final DataItem item = put(nodeId, request);
        final List<DataEvent> events = new ArrayList<>();
        events.add(new StandInDataEvent(DataEvent.TYPE_CHANGED, item));
        deliver(ACTION_DATA_CHANGED, item.getUri(), new Delivery() {
            @Override
            public void to(WearableListenerService service) {
                service.onDataChanged(new DataEventBuffer(events));
            }
        });
        return item;
    }

    /**
     * Sends a message as the given watch node to the phone's matching MESSAGE_RECEIVED services.
     *
     * @param nodeId the sending node
     * @param path   message path
     * @param data   message bytes
     */
    public static void sendMessageFrom(String nodeId, String path, byte[] data) {
        int requestId;
        synchronized (lock) {
            requestId = nextRequestId++;
        }
        final MessageEvent event = new StandInMessageEvent(requestId, path, data, nodeId);
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
        deliver(ACTION_MESSAGE_RECEIVED, uri, new Delivery() {
            @Override
            public void to(WearableListenerService service) {
                service.onMessageReceived(event);
            }
        });
    }

    /**
     * Reads a data item, from the phone or the watch side. A Uri with no host reads the item at
     * that path from any node, this phone's first.
     *
     * @param uri wear://&lt;node id&gt;&lt;path&gt;
     * @return the item, or null when there is none
     */
    public static DataItem getDataItem(Uri uri) {
        List<DataItem> found = find(uri, DataClient.FILTER_LITERAL);
        for (DataItem item : found) {
            if (LOCAL_NODE_ID.equals(item.getUri().getAuthority())) {
                return item;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Forgets every node, data item, sent message and capability listener, and destroys the
     * service instances made for deliveries.
     */
    public static void reset() {
        synchronized (lock) {
            nodes.clear();
            items.clear();
            capabilityListeners.clear();
            nextRequestId = 1;
        }
        sentMessages.clear();
        destroyServices();
        servicesContext = null;
        rememberedContext = null;
    }

    /* Data layer */

    static void remember(Context context) {
        Context application = context.getApplicationContext();
        rememberedContext = application != null ? application : context;
    }

    static DataItem put(String nodeId, PutDataRequest request) {
        String path = request.getUri().getPath();
        byte[] data = request.getData() != null ? request.getData().clone() : null;
        StoredItem item = new StoredItem(nodeId, path, data);
        synchronized (lock) {
            items.put(item.uri.toString(), item);
        }
        return item;
    }

    static List<DataItem> find(Uri uri, int filterType) {
        List<DataItem> found = new ArrayList<>();
        synchronized (lock) {
            for (StoredItem item : items.values()) {
                if (matches(item, uri, filterType)) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    static int delete(Uri uri, int filterType) {
        int count = 0;
        synchronized (lock) {
            Iterator<StoredItem> iterator = items.values().iterator();
            while (iterator.hasNext()) {
                if (matches(iterator.next(), uri, filterType)) {
                    iterator.remove();
                    count++;
                }
            }
        }
        return count;
    }

    static Task<Integer> sendFromPhone(String nodeId, String path, byte[] data) {
        int requestId;
        synchronized (lock) {
            if (!nodes.containsKey(nodeId)) {
                return Tasks.forException(new ApiException(new Status(TARGET_NODE_NOT_CONNECTED, "Node " + nodeId + " is not connected")));
            }
            requestId = nextRequestId++;
        }
        sentMessages.add(new SentMessage(nodeId, path, data, requestId));
        return Tasks.forResult(requestId);
    }

    static List<Node> connectedNodes() {
        synchronized (lock) {
            return new ArrayList<Node>(nodes.values());
        }
    }

    static CapabilityInfo capabilityInfo(String capability) {
        Set<Node> offering = new LinkedHashSet<>();
        synchronized (lock) {
            for (StandInNode node : nodes.values()) {
                if (node.capabilities.contains(capability)) {
                    offering.add(node);
                }
            }
        }
        return new StandInCapabilityInfo(capability, offering);
    }

    static Map<String, CapabilityInfo> allCapabilities() {
        Set<String> names = new LinkedHashSet<>();
        synchronized (lock) {
            for (StandInNode node : nodes.values()) {
                names.addAll(node.capabilities);
            }
        }
        Map<String, CapabilityInfo> all = new LinkedHashMap<>();
        for (String name : names) {
            all.put(name, capabilityInfo(name));
        }
        return all;
    }

    static void addCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        synchronized (lock) {
            capabilityListeners.add(new CapabilityRegistration(listener, capability));
        }
    }

    /**
     * @param capability the capability to stop listening to, or null for all
     * @return true when a registration was removed
     */
    static boolean removeCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener, String capability) {
        boolean removed = false;
        synchronized (lock) {
            Iterator<CapabilityRegistration> iterator = capabilityListeners.iterator();
            while (iterator.hasNext()) {
                CapabilityRegistration registration = iterator.next();
                if (registration.listener == listener && (capability == null || capability.equals(registration.capability))) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    private static boolean matches(StoredItem item, Uri uri, int filterType) {
        String host = uri.getAuthority();
        if (host != null && host.length() > 0 && !host.equals(item.nodeId)) {
            return false;
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        if (filterType == DataClient.FILTER_PREFIX) {
            return item.path.startsWith(path);
        }
        return item.path.equals(path);
    }

    private static void capabilitiesChanged(Set<String> changed) {
        final List<CapabilityRegistration> told = new ArrayList<>();
        final List<CapabilityInfo> infos = new ArrayList<>();
        synchronized (lock) {
            for (CapabilityRegistration registration : capabilityListeners) {
                if (changed.contains(registration.capability)) {
                    told.add(registration);
                }
            }
        }
        for (CapabilityRegistration registration : told) {
            infos.add(capabilityInfo(registration.capability));
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < told.size(); i++) {
                    boolean stillRegistered;
                    synchronized (lock) {
                        stillRegistered = capabilityListeners.contains(told.get(i));
                    }
                    if (stillRegistered) {
                        told.get(i).listener.onCapabilityChanged(infos.get(i));
                    }
                }
            }
        });
    }

    /* Delivery to the app's services */

    private interface Delivery {
        void to(WearableListenerService service);
    }

    /**
     * On the main looper: finds the enabled services of this app whose intent-filter matches the
     * action and Uri, and hands each its instance.
     */
    private static void deliver(final String action, final Uri uri, final Delivery delivery) {
        post(new Runnable() {
            @Override
            public void run() {
                Context context = context();
                PackageManager packageManager = context.getPackageManager();
                Intent intent = new Intent(action, uri).setPackage(context.getPackageName());
                for (ResolveInfo info : packageManager.queryIntentServices(intent, 0)) {
                    ServiceInfo serviceInfo = info.serviceInfo;
                    if (serviceInfo != null && isEnabled(packageManager, serviceInfo)) {
                        delivery.to(serviceFor(context, serviceInfo.name));
                    }
                }
            }
        });
    }

    private static boolean isEnabled(PackageManager packageManager, ServiceInfo serviceInfo) {
        int state = packageManager.getComponentEnabledSetting(new ComponentName(serviceInfo.packageName, serviceInfo.name));
        if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return true;
        }
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return serviceInfo.enabled;
        }
        return false;
    }

    /**
     * One instance per service class, made on first delivery as Android makes a service: created
     * from its no-argument constructor, given the application as its context, then onCreate.
     */
    private static WearableListenerService serviceFor(Context context, String className) {
        if (servicesContext != context) {
            destroyServices();
            servicesContext = context;
        }
        WearableListenerService service = services.get(className);
        if (service == null) {
            try {
                service = (WearableListenerService) Class.forName(className, true, context.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the service " + className, e);
            }
            service.attachForDelivery(context);
            service.onCreate();
            services.put(className, service);
        }
        return service;
    }

    private static void destroyServices() {
        for (WearableListenerService service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /**
     * The running application, else the last context a client was asked with.
     */
    private static Context context() {
        try {
            Object current = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (current instanceof Context) {
                return (Context) current;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // fall back to the remembered context
        }
        if (rememberedContext == null) {
            throw new IllegalStateException("No application context known to the Wear data layer");
        }
        return rememberedContext;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /* Values */

    private static final class StandInNode implements Node {
        final String id;
        final String displayName;
        final boolean nearby;
        final Set<String> capabilities;

        StandInNode(String id, String displayName, boolean nearby, Set<String> capabilities) {
            this.id = id;
            this.displayName = displayName;
            this.nearby = nearby;
            this.capabilities = capabilities;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isNearby() {
            return nearby;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Node && id.equals(((Node) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "Node(" + id + ", " + displayName + ")";
        }
    }

    private static final class StoredItem implements DataItem {
        final String nodeId;
        final String path;
        final Uri uri;
        final byte[] data;

        StoredItem(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.uri = new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    private static final class StandInDataEvent implements DataEvent {
        final int type;
        final DataItem item;

        StandInDataEvent(int type, DataItem item) {
            this.type = type;
            this.item = item;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }

    private static final class StandInMessageEvent implements MessageEvent {
        final int requestId;
        final String path;
        final byte[] data;
        final String sourceNodeId;

        StandInMessageEvent(int requestId, String path, byte[] data, String sourceNodeId) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }
    }

    private static final class StandInCapabilityInfo implements CapabilityInfo {
        final String name;
        final Set<Node> nodes;

        StandInCapabilityInfo(String name, Set<Node> nodes) {
            this.name = name;
            this.nodes = nodes;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<Node> getNodes() {
            return nodes;
        }
    }

    private static final class CapabilityRegistration {
        final CapabilityClient.OnCapabilityChangedListener listener;
        final String capability;

        CapabilityRegistration(CapabilityClient.OnCapabilityChangedListener listener, String capability) {
            this.listener = listener;
            this.capability = capability;
        }
    }
}
