package com.evtevio.happimeter.utils;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import br.ixtevan.reflectiondatabase.ReflectionDatabaseManager;

import com.google.firebase.FirebaseApp;
import com.evtevio.core.api.HMConnection;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.IntegrationUtils;
import com.evtevio.happimeter.bluetoothUtils.HMBluetoothManager;

/**
 * Class : HMAplication
 * <p>
 * Description : In charge of initializing all the required connections of the system during the startup
 */
public class HMAplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        initialize(getApplicationContext());
    }

    /*
     * Public methods
     */

    /**
     * Method that initialize all the required instances of the app
     *
     * @param context from where the call is triggered
     */
    public static void initialize(Context context) {

        // Firebase is set up first. HMUtils and PreferenceData follow, because the credentials
        // handed to HMConnection are read from PreferenceData.
        FirebaseApp.initializeApp(context);

        HMUtils.initialize(context);
        PreferenceData.initialize(context);

        // IS_SLAVE always returns false, so the stored user credentials are always used.
        if (IS_SLAVE()) {
            HMConnection.initialize(null);
        } else {
            HMConnection.initialize(PreferenceData.getUserCredentials());
        }

        // The database manager gets the helper, with its schema version, before the connection
        // helpers and the state monitor start.
        ReflectionDatabaseManager.initDataBase(DatabaseUtils.createBase(context));

        ConnectionUtils.initialize(context);
        HMBluetoothManager.init(context);
        IntegrationUtils.initialize(context.getApplicationContext());
        ConnectionStateMonitor.enable(context);
    }

    /**
     * Android calls onTerminate only in emulated process environments. This cleanup does not run
     * when a device ends the process.
     */
    @Override
    public void onTerminate() {

        // getInstance can be null when Bluetooth was never set up. The connection is stopped only
        // while one is open.
        if (HMBluetoothManager.getInstance() != null && HMBluetoothManager.getInstance().isConnected()) {
            HMBluetoothManager.getInstance().stopConnection();
        }

        ConnectionUtils.getInstance().terminate();
        super.onTerminate();
    }

    /**
     * Method that indicates if the application runs as a slave
     *
     * @return true when running as a slave
     */
    public static boolean IS_SLAVE() {
        return false;
    }
}
