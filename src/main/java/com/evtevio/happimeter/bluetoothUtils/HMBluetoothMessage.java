/*
 * Holds a message made of a title, a value and a JSON data object, and converts it to and from the
 * JSON form that BTMessageDigestor sends.
 */
package com.evtevio.happimeter.bluetoothUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HMBluetoothMessage {

    private String title;
    private String value;
    private JSONObject data;

    /**
     * Throws JSONException when title, value or data is missing, or when data is not an object.
     */
    public HMBluetoothMessage(JSONObject object) throws JSONException {
        this.title = object.getString("title");
        this.value = object.getString("value");
        this.data = object.getJSONObject("data");
    }

    public HMBluetoothMessage(final String title, final String value, final JSONObject data){
        this.title = title;
        this.value = value;
        // A null data becomes an empty object, so toJson still writes a data key and the JSON
        // constructor can read the result back.
        this.data = (data == null) ? new JSONObject() : data;
    }

    /**
     * Return the title
     * @return title
     */
    public String getTitle(){
        return this.title;
    }

    /**
     * Return the value
     * @return value
     */
    public String getValue(){
        return this.value;
    }

    public JSONObject getData(){
        return this.data;
    }

    /**
     * Builds a new object on each call, with the same keys that the JSON constructor reads.
     */
    public JSONObject toJson() throws JSONException {

        JSONObject object = new JSONObject();
        object.put("title", this.title);
        object.put("value", this.value);
        object.put("data", this.data);
        return object;

    }
}
