/*
 * Loads drawable bitmaps by resource name and keeps each decoded one in a static cache keyed by
 * that name.
 */
package com.evtevio.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

public class ActivityUtils {
    private static HashMap<String, Bitmap> activities = new HashMap<>();
    public static Bitmap getBitmap(Context context, String name){
        if(activities.containsKey(name))
            return activities.get(name);
        int id = imageResource(context, name);
        // getIdentifier returns 0 for an unknown name. Such names return null and are not cached,
        // so every call looks them up again.
        if(id != 0){
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
            activities.put(name, bitmap);
            return bitmap;
        }
        return null;
    }

    public static int imageResource(Context context, String id){
        return context.getResources().getIdentifier(id, "drawable", context.getPackageName());
    }
}
