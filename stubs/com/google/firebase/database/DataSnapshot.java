/* Stand-in for Firebase Realtime Database (firebase-database), whose data lives on a server that cannot be had here: the value read at one location. */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class : DataSnapshot
 * <p>
 * Description : A location's key and its value at the time it was read
 */
public class DataSnapshot {

    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    /**
     * @return true when a value is stored at the location
     */
    public boolean exists() {
        return node != null;
    }

    /**
     * @return the last segment of the location's path, or null for the root
     */
    public String getKey() {
        return key;
    }

    /**
     * @return null, a String, a Boolean, a Long (whole numbers), a Double, or a
     * HashMap&lt;String, Object&gt; of the children
     */
    public Object getValue() {
        return plain(node);
    }

    private static Object plain(Object node) {
        if (node instanceof TreeMap) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        return node;
    }
}
