package com.evtevio.happimeter.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class : BluetoothUtils
 * <p>
 * Description : Helper class that encodes and decodes the packets of a Bluetooth message
 * <p>
 * A message goes as three kinds of packet: the empty packet {0, 0, 0}, one header packet, then the
 * body in blocks. The header packet is at most 20 bytes: the body size in bytes as a 4-byte
 * big-endian int, then the title in UTF-8, cut to the 16 bytes left. The body is the message JSON
 * as UTF-8 text, so no body block is ever all zero.
 */
public class BluetoothUtils {

    /*
     * Attributes
     */
    private static final String CHARSET = "UTF-8";
    private static final int HEADER_SIZE = 20;
    private static final int SIZE_BYTES = 4;

    /*
     * Public methods
     */

    /**
     * Method that recognises the empty packet that starts a message
     *
     * @param value packet read
     * @return true when every byte is zero, as in {0, 0, 0}
     */
    public static boolean isEmpty(byte[] value) {
        for (int i = 0; i < value.length; i++) {
            if (value[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method that builds the header packet of a message
     *
     * @param title of the message
     * @param json  the message, whose body size goes into the header
     * @return the size as a 4-byte big-endian int followed by the title, 20 bytes at most
     * @throws IOException when the text cannot be encoded
     */
    public static byte[] getHeader(String title, JSONObject json) throws IOException {
        int size = getMessageJsonArray(json).length;
        byte[] titleArray = title.getBytes(CHARSET);
        int titleLength = Math.min(titleArray.length, HEADER_SIZE - SIZE_BYTES);

        ByteBuffer header = ByteBuffer.allocate(SIZE_BYTES + titleLength);
        header.putInt(size);
        header.put(titleArray, 0, titleLength);
        return header.array();
    }

    /**
     * Method that reads the title of a header packet
     *
     * @param value header packet
     * @return the title, empty when the header has none
     */
    public static String decodeHeader(byte[] value) {
        return new String(value, SIZE_BYTES, value.length - SIZE_BYTES, StandardCharsets.UTF_8);
    }

    /**
     * Method that reads the body size of a header packet
     *
     * @param value header packet
     * @return the number of body bytes that follow
     */
    public static int decodeSize(byte[] value) {
        return ByteBuffer.wrap(value, 0, SIZE_BYTES).getInt();
    }

    /**
     * Method that builds the body of a message
     *
     * @param json the message
     * @return the JSON text as UTF-8 bytes
     * @throws IOException when the text cannot be encoded
     */
    public static byte[] getMessageJsonArray(JSONObject json) throws IOException {
        return json.toString().getBytes(CHARSET);
    }

    /**
     * Method that reads the body of a message once all its bytes are in
     *
     * @param buffer the body bytes, in the order read
     * @return the message
     * @throws IOException   when the bytes cannot be decoded
     * @throws JSONException when the text is not a JSON object
     */
    public static JSONObject decodeMessage(ArrayList<Byte> buffer) throws IOException, JSONException {
        byte[] array = new byte[buffer.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = buffer.get(i);
        }
        return new JSONObject(new String(array, CHARSET));
    }
}
