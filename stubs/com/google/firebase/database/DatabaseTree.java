/* Stand-in for Firebase Realtime Database (firebase-database), whose data lives on a server that cannot be had here: the one static tree and its listeners. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Class : DatabaseTree
 * <p>
 * Description : Holds the database as a tree: a node is null (no value), a leaf (String, Boolean,
 * Long or Double) or a TreeMap of child key to node. A write builds new maps along its path and
 * never changes a map already stored, so an old root stays a valid picture of the tree before the
 * write. Listener calls are posted to the main looper.
 */
final class DatabaseTree {

    /**
     * Children are ordered as the database orders keys: keys that are 32-bit integers first, by
     * value, then the other keys in string order.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Object lock = new Object();

    private static Object root;

    private static final List<Registration> registrations = new ArrayList<>();

    private DatabaseTree() {
    }

    /**
     * A listener added at a path. It stays active until removed.
     */
    private static class Registration {
        final List<String> path;
        final Object listener;
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        if (path != null) {
            // Segments are not checked for the characters the database forbids in keys, such as
            // '.', '#', '$', '[' and ']'; they are taken as they stand, where Firebase would throw
            // a DatabaseException for an invalid path.
            for (String segment : path.split("/")) {
                if (segment.length() > 0) {
                    segments.add(segment);
                }
            }
        }
        return segments;
    }

    static void set(List<String> path, Object value, DatabaseReference ref, DatabaseReference.CompletionListener completion) {
        Object node = normalize(value);
        List<Runnable> events;
        synchronized (lock) {
            Object before = root;
            root = put(root, path, 0, node);
            events = changes(before, root);
        }
        deliver(events, ref, completion);
    }

    static void update(List<String> path, Map<String, Object> update, DatabaseReference ref, DatabaseReference.CompletionListener completion) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> childPath = new ArrayList<>(path);
            childPath.addAll(split(entry.getKey()));
            paths.add(childPath);
            nodes.add(normalize(entry.getValue()));
        }
        List<Runnable> events;
        synchronized (lock) {
            Object before = root;
            // Entries are applied one after another in the map's iteration order, so an entry
            // whose path lies inside another entry's path is written over or writes over it;
            // Firebase instead rejects an update whose paths overlap with a DatabaseException.
            for (int i = 0; i < paths.size(); i++) {
                root = put(root, paths.get(i), 0, nodes.get(i));
            }
            events = changes(before, root);
        }
        deliver(events, ref, completion);
    }

    static void readOnce(List<String> path, final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (lock) {
            snapshot = new DataSnapshot(keyOf(path), get(root, path));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static void addListener(List<String> path, Object listener) {
        final Registration registration = new Registration(path, listener);
        final List<Runnable> events = new ArrayList<>();
        synchronized (lock) {
            registrations.add(registration);
            Object current = get(root, path);
            if (listener instanceof ValueEventListener) {
                valueEvent(registration, current, events);
            } else {
                childEvents(registration, null, current, events);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    event.run();
                }
            }
        });
    }

    static void removeListener(List<String> path, Object listener) {
        synchronized (lock) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.listener == listener && registration.path.equals(path)) {
                    registration.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof TreeMap)) {
                return null;
            }
            node = ((TreeMap<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Returns a copy of node with value placed at path[index...]; maps left empty are dropped.
     */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node)
                : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Turns a written value into a node. Whole numbers are stored as Long, other numbers as
     * Double, maps as child nodes; null map values are left out.
     */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("Invalid number for the database: " + d);
            }
            if (d == Math.rint(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // A List or any other object, such as a bean with getters, ends here with
        // IllegalArgumentException, whereas Firebase accepts lists (stored under integer keys) and
        // converts bean objects to maps of their properties.
        throw new IllegalArgumentException("Unsupported value type for the database: " + value.getClass().getName());
    }

    /**
     * The listener calls owed after the tree went from before to after.
     */
    private static List<Runnable> changes(Object before, Object after) {
        List<Runnable> events = new ArrayList<>();
        for (Registration registration : registrations) {
            Object oldValue = get(before, registration.path);
            Object newValue = get(after, registration.path);
            if (Objects.equals(oldValue, newValue)) {
                continue;
            }
            if (registration.listener instanceof ValueEventListener) {
                valueEvent(registration, newValue, events);
            } else {
                childEvents(registration, oldValue, newValue, events);
            }
        }
        return events;
    }

    private static void valueEvent(final Registration registration, Object value, List<Runnable> events) {
        final DataSnapshot snapshot = new DataSnapshot(keyOf(registration.path), value);
        events.add(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    ((ValueEventListener) registration.listener).onDataChange(snapshot);
                }
            }
        });
    }

    /**
     * Removed children first, then added ones, then changed ones. Added and changed children carry
     * the key of the child before them (null for the first).
     */
    private static void childEvents(final Registration registration, Object oldValue, Object newValue, List<Runnable> events) {
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> oldChildren = children(oldValue);
        Map<String, Object> newChildren = children(newValue);

        for (Map.Entry<String, Object> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildRemoved(snapshot);
                        }
                    }
                });
            }
        }

        List<Runnable> changed = new ArrayList<>();
        String previousKey = null;
        for (Map.Entry<String, Object> entry : newChildren.entrySet()) {
            final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
            final String previous = previousKey;
            if (!oldChildren.containsKey(entry.getKey())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildAdded(snapshot, previous);
                        }
                    }
                });
            } else if (!Objects.equals(oldChildren.get(entry.getKey()), entry.getValue())) {
                changed.add(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            listener.onChildChanged(snapshot, previous);
                        }
                    }
                });
            }
            previousKey = entry.getKey();
        }
        events.addAll(changed);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        if (node instanceof TreeMap) {
            return (Map<String, Object>) node;
        }
        return Collections.emptyMap();
    }

    private static void deliver(final List<Runnable> events, final DatabaseReference ref, final DatabaseReference.CompletionListener completion) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    event.run();
                }
                if (completion != null) {
                    completion.onComplete(null, ref);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String keyOf(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
