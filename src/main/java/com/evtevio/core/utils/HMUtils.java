/*
 * Gathers static UI helpers: dp to pixel conversion, a single app-wide loading dialog, date
 * formatting from string resources, a cached location marker bitmap, a time-of-day bucket and
 * status bar layout changes. initialize must be called before the date formatters, which read
 * their patterns through the stored context. The indicator field is shared between showIndicator
 * and dismissIndicator, so one dialog at a time exists across all callers.
 */
package com.evtevio.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.evtevio.core.R;
import com.evtevio.core.customViews.HMLoadingView;
import com.evtevio.core.models.HMDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HMUtils {

    /**
     * Holds the dialog from showIndicator. dismissIndicator clears it, or the next showIndicator
     * does once it is no longer showing.
     */
    private static Dialog indicator;

    private static Bitmap simpleLocationBitmap;

    private static Context appContext;

    public static void initialize(Context context){
        appContext = context;
    }

    public static float dpToPx(int dp) {
        // Uses the system density, not a context's: with density 2.0, 20 dp gives 40 px.
        return (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float dpToPx(float dp) {
        return (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Keeps at most one indicator dialog. None is built while one is visible or while the activity
     * is finishing; one that is no longer visible is replaced.
     */
    public static void showIndicator(Context context){
        if(indicator != null)
            if(indicator.isShowing())
                return;
            else
                indicator = null;
        if(context instanceof Activity)
            if(((Activity) context).isFinishing())
                return;
        if(indicator == null) {
            try {
                HMDialogBuilder builder = new HMDialogBuilder(context);
                View view = View.inflate(context, R.layout.dialog_indicator, null);
                HMLoadingView hm_loading = view.findViewById(R.id.hm_loading);
                hm_loading.startAnimation();
                builder.setView(view);
                builder.setTitle("");
                builder.cleanBackground(true);
                // If show throws, indicator stays set but not showing, and the next showIndicator
                // call replaces it.
                indicator = builder.create();
                // Not cancelable, so the dialog stays until dismissIndicator is called.
                indicator.setCancelable(false);
                indicator.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissIndicator(){
        if(indicator != null) {
            try {
                // A set but hidden indicator is left in place here; showIndicator discards it
                // later.
                if (indicator.isShowing()) {
                    indicator.dismiss();
                    indicator = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isDebug(){
        return false;
    }

    public static String formatedDateString(Date date){
        // Creates a new SimpleDateFormat on each call. The pattern comes from the DATE_FORMAT
        // string resource, read through the context given to initialize.
        return new SimpleDateFormat(appContext.getString(R.string.DATE_FORMAT)).format(date);
    }

    public static String formatedDateString(Calendar calendar){
        return formatedDateString(calendar.getTime());
    }

    public static String formatedDateWithHourString(Date date){
        return new SimpleDateFormat(appContext.getString(R.string.DATE_FORMAT_HOUR)).format(date);
    }

    public static String formatedFullTimestampString(String fullTimestamp){
        return formatedDateWithHourString(DateUtils.dateFromFullTimestamp(fullTimestamp));
    }

    public static String formatedDateWithHourString(Calendar calendar){
        return formatedDateWithHourString(calendar.getTime());
    }

    public static void disableClipOnParents(View view) {
        LogUtils.log("HMUtils", "disableClipOnParents() - "+ view.getId());
        // A view without a parent returns before its own clipping is changed.
        if (view.getParent() == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(false);
        }
        // Walks up while the parent is a View; the chain stops at a parent that is not, such as
        // the window root.
        if (view.getParent() instanceof View) {
            disableClipOnParents((View) view.getParent());

        }
    }

    public static Bitmap getSimpleLocationBitmap(Context context){
        // Built once, 20 dp square, from the first caller's context; later calls return it
        // whatever context they pass.
        if(simpleLocationBitmap == null){
            int size = (int)dpToPx(20);
            simpleLocationBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.friend_location);
            simpleLocationBitmap = Bitmap.createScaledBitmap(simpleLocationBitmap, size, size, false);
        }
        return simpleLocationBitmap;
    }

    public static int getCurrentDayTurn(){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 6 to 10 give 0, 11 to 17 give 1, and the rest, such as 5 or 22, give 2.
        if(hour >= 6 && hour < 11)
            return 0;
        else if(hour >= 11 && hour < 18)
            return 1;
        else
            return 2;
    }

    public static void setTranparentStatusBar(Context context, Window window, View ... views){
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if(views != null && views.length > 0){
            // Reads the platform's status bar height dimension so each given view can be sized to
            // sit under the transparent bar.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusHeight = context.getResources().getDimensionPixelSize(resourceId);
            for(int i=0;i<views.length;i++){
                ViewGroup.LayoutParams params = views[i].getLayoutParams();
                params.height = statusHeight;
                views[i].setLayoutParams(params);
            }
        }
    }

}
