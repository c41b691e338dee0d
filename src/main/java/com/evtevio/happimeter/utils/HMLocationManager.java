/*
 * Gets the device position in one of two ways. The static updateLocation only stores fixes in
 * PreferenceData. An instance made by newManager reports to a listener: it checks permission,
 * reuses a passive fix under five minutes old, and otherwise requests one network and one GPS
 * update and arms a timeout. The first fix cancels the timeout, stops updates and stores the
 * position. Unless only coordinates were asked for, it then looks up a place name through
 * PlacesUtils. LOCATION_TIME_OUT is static, so every instance and the static path share it, and it
 * grows after each timeout.
 */
package com.evtevio.happimeter.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.evtevio.core.utils.PlacesUtils;
import com.evtevio.happimeter.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Class : HMLocationManager
 * <p>
 * Description : Helper class that will handle the device location
 */
public class HMLocationManager implements LocationListener {

    /*
     * Attributes
     */
    /**
     * Error codes for didFailUpdatingLocation. Place lookup failures arrive with -1, outside this
     * set.
     */
    public static final int NO_GPS = 1;
    public static final int NO_INTERNET = 2;
    public static final int NO_LOCATION = 3;
    public static final int TIMEOUT = 4;

    /**
     * Each timeout that fires adds 500 ms until the value reaches 5000: 3000, 3500, 4000, 4500,
     * 5000, and then it stays there. The value persists for the life of the process.
     */
    private static long LOCATION_TIME_OUT = 3000;

    private Handler timeoutHandler;
    private HMLocationManagerListener listener;
    private LocationManager locationManager;
    private Context mContext;
    private boolean onlyLatLng;
    /**
     * True while a request from updateLocation(boolean) waits for a fix. onLocationChanged clears
     * it, so a timeout runnable that still runs afterwards reports nothing.
     */
    private boolean locationTimeOut;
    private Runnable timeoutRunnable;

    /*
     * Constructor
     */

    private HMLocationManager(Context context, HMLocationManagerListener listener) {

        mContext = context;
        // The no-argument Handler binds to the looper of the thread that builds the manager, so
        // the timeout runs on that thread. Building on a thread without a looper throws here.
        timeoutHandler = new Handler();
        this.listener = listener;

        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (locationTimeOut) {
                    LOCATION_TIME_OUT = LOCATION_TIME_OUT < 5000 ? LOCATION_TIME_OUT + 500 : LOCATION_TIME_OUT;
                    // Both single requests are removed before the failure is reported, so no
                    // provider fix can arrive after TIMEOUT has been sent.
                    locationManager.removeUpdates(HMLocationManager.this);
                    if (HMLocationManager.this.listener != null) {
                        HMLocationManager.this.listener.didFailUpdatingLocation(TIMEOUT, HMLocationManager.this.mContext.getString(R.string.ERROR_LOCATION_TIMEOUT));
                    }
                }
            }
        };
    }

    /*
     * Public methods
     */

    /**
     * Method that update the device location
     *
     * @param context to start
     */
    public static void updateLocation(final Context context) {

        // This listener has no caller to notify. Every fix it receives only overwrites the stored
        // last position.
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                PreferenceData.setLastPosition(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // A thread without a looper would never run what is posted, so the main looper runs the
        // request and its removal then.
        Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        // The request below is posted without delay, so it runs before this removal, which follows
        // when the location timeout has passed, on the same looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                locationManager.removeUpdates(listener);
            }
        }, LOCATION_TIME_OUT);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both providers are asked. Each fix that arrives before the delayed removal
                    // is stored, so a slower second provider may overwrite the first.
                    // Looper.myLooper() here is the handler's looper, because this runnable runs
                    // on it.
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.myLooper());
                    locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.myLooper());
                }
            }
        });
    }

    /**
     * Method that build a new location manager
     *
     * @param context  to start
     * @param listener to send the events
     * @return the instance of the class
     */
    public static HMLocationManager newManager(Context context, HMLocationManagerListener listener) {
        return new HMLocationManager(context, listener);
    }

    /**
     * Method that update the device location
     *
     * @param onlyLatLng indicate if the coordinates must be sent only
     */
    public void updateLocation(boolean onlyLatLng) {

        // Kept in a field because onLocationChanged reads it later, when a provider delivers the
        // fix.
        this.onlyLatLng = onlyLatLng;

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // A cached passive fix newer than 300000 ms (5 minutes) is reported at once, and the
            // providers are not started.
            Location locationGps = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            if (locationGps != null) {

                Date locationDate = new Date(locationGps.getTime());
                long locationPeriodInMillis = 300000;
                Date validDate = new Date(Calendar.getInstance().getTimeInMillis() - locationPeriodInMillis);

                // Example: a fix taken four minutes ago is later than now minus five minutes, so
                // compareTo is positive. The fix is reported synchronously, before updateLocation
                // returns, and no provider is started.
                if (locationDate.compareTo(validDate) > 0) {
                    onLocationChanged(locationGps);
                    return;
                }
            }

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                locationTimeOut = true;
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.myLooper());
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.myLooper());
                // The timeout is armed only after both requests are made. It fires
                // LOCATION_TIME_OUT ms later unless onLocationChanged cancels it first.
                timeoutHandler.postDelayed(timeoutRunnable, LOCATION_TIME_OUT);

            } else {
                if (listener != null) {
                    // No request is made and no timeout is armed, so this failure is the only
                    // callback for the call.
                    listener.didFailUpdatingLocation(NO_GPS, mContext.getString(R.string.ERROR_NO_GPS));
                }
            }
        } else {

            if (listener != null) {
                // Both location permissions are requested whenever neither is granted. Nothing
                // else runs until the caller calls updateLocation again.
                listener.didNeedPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix from either provider, or the cached passive fix, ends the request. The
        // flag is cleared, the timeout is cancelled and both single requests are removed, so the
        // second provider cannot report again.
        locationTimeOut = false;
        timeoutHandler.removeCallbacks(timeoutRunnable);
        locationManager.removeUpdates(this);

        // The position is stored before the place lookup, so it stays saved even when the lookup
        // later fails.
        PreferenceData.setLastPosition(location);
        if (onlyLatLng) {
            if (listener != null) {
                // When only coordinates are wanted, placeName is null.
                listener.didUpdateLocation(location, null);
            }
        } else {
            PlacesUtils.findPlaceWithLocation(mContext, location, new PlacesUtils.PlacesUtilsCallback() {
                @Override
                public void didUpdateLocation(Location location, String placeName) {
                    if (listener != null) {
                        listener.didUpdateLocation(location, placeName);
                    }
                }

                @Override
                public void didFailUpdatingLocation(String error) {
                    if (listener != null) {
                        listener.didFailUpdatingLocation(-1, error);
                    }
                }
            });
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * didFailUpdatingLocation receives NO_GPS, TIMEOUT or the place-lookup code from this class.
     * didNeedPermission receives the fine and coarse location permissions.
     */
    public interface HMLocationManagerListener {

        void didUpdateLocation(Location location, String placeName);

        void didFailUpdatingLocation(int error, String errorMsg);

        void didNeedPermission(String[] permissions);
    }
}
