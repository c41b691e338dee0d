package com.evtevio.happimeter.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Class : JSONParser
 * <p>
 * Description : Parser that transform java objects to JSON and viceversa
 *
 * @param <T> of the object
 */
public class JSONParser<T> {

    /**
     * Method that transform from object to JSON
     *
     * @param object to transform
     * @return JSON equivalent
     */
    public static JSONObject toJSON(Object object) {

        JSONObject json = new JSONObject();
        // Only fields declared on the runtime class itself are read, not those of its
        // superclasses. Null values are left out of the JSON.
        Field[] fields = object.getClass().getDeclaredFields();

        // setAccessible is never called, so a private field throws IllegalAccessException and ends
        // the loop. The JSON built up to that point is still returned.
        try {
            for (Field field : fields) {
                if (field.get(object) != null) {
                    json.put(field.getName(), field.get(object));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Method that transform from JSOn to an object
     *
     * @param classToCast instance to create
     * @param json        object to transform
     * @return object with the JSON fields
     */
    public static Object parse(Class classToCast, JSONObject json) {

        Object object = null;
        Field[] fields = classToCast.getDeclaredFields();

        try {
            // Needs an accessible no-arg constructor; if creation fails, null is returned. A
            // failure later on returns the object partly filled.
            object = classToCast.newInstance();

            for (Field field : fields) {
                if (json.has(field.getName()) && !Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
                    // Values are assigned as JSONObject returns them, so each field's type must
                    // accept that value. For example, a JSON number cannot be set into a String
                    // field.
                    field.set(object, json.get(field.getName()));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }
}
