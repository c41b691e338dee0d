/* Stand-in for the Wear data layer (play-services-wearable), which works only inside Google Play services: the key-value content of a data item. */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class : DataMap
 * <p>
 * Description : String values by key, stored in a data item as bytes (toByteArray)
 */
public class DataMap {

    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /**
     * @return the value, or null when the key is absent
     */
    public String getString(String key) {
        return values.get(key);
    }

    /**
     * Writes the count of entries, then each key and value as a length (-1 for null) followed by
     * UTF-8 bytes.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(values.size());
            for (Map.Entry<String, String> entry : values.entrySet()) {
                writeString(out, entry.getKey());
                writeString(out, entry.getValue());
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads what toByteArray wrote. Null bytes give an empty map.
     */
    public static DataMap fromByteArray(byte[] data) {
        DataMap map = new DataMap();
        if (data == null) {
            return map;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = readString(in);
                map.values.put(key, readString(in));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a DataMap", e);
        }
        return map;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
