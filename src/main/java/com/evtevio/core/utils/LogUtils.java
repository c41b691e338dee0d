/*
 * Logs every message at error level, tagging key X as HM_X.
 */
package com.evtevio.core.utils;

import android.util.Log;

public class LogUtils {
    public static void log(String key, String message){
        Log.e("HM_"+key, message);
    }
}
