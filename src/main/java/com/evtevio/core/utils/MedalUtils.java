/*
 * Loads medal bitmaps from drawables named seed_ plus the icon. Each is cached under that prefixed
 * name, and seed_default is used when the name is not found.
 */
package com.evtevio.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

public class MedalUtils {
    private static HashMap<String, Bitmap> medals = new HashMap<>();
    public static Bitmap getMedal(Context context, String icon){
        // Icon gold looks up seed_gold; the prefixed name is also the cache key.
        icon = "seed_"+icon;
        if(medals.containsKey(icon))
            return medals.get(icon);
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(icon, "drawable", context.getPackageName());
        if(resourceId != 0){
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
            medals.put(icon, bitmap);
            return bitmap;
        }
        else{
            int defaultResourceId = resources.getIdentifier("seed_default", "drawable", context.getPackageName());
            Bitmap bitmap = BitmapFactory.decodeResource(resources, defaultResourceId);
            // The fallback is cached under the requested name, so a missing icon is looked up only
            // once.
            medals.put(icon, bitmap);
            return bitmap;
        }
    }

}
