/*
 * Keeps one process-wide Bluetooth LE link to a watch found by its device name and moves
 * HMBluetoothMessage objects over it. init creates the singleton and, if a device name is stored
 * in preferences, starts connecting. A connection attempt runs these steps in order: scan by name,
 * connect to a matching address not yet tried, discover services, choose the first characteristic
 * with descriptors, and subscribe to its notifications. A failure at any step rescans while
 * retryConnection is set, and a 15-second timeout gives up if no link is up. Notifications, polled
 * reads and packet-by-packet writes all go through one shared BTMessageDigestor, and outcomes
 * reach registered HMBTListener objects and local broadcasts.
 */
package com.evtevio.happimeter.bluetoothUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.PreferenceData;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager to BluetoothDevice connection
 */
public class HMBluetoothManager {

    /**
     * Singleton set once by init; getInstance returns null until then.
     */
    private static HMBluetoothManager instance;
    private static final String TAG = "HMBluetoothManager";

    /**
     * Services from the latest discovery, searched by getCharacteristic.
     */
    private List<BluetoothGattService> rxBleServices;

    private Context mContext;
    private BluetoothAdapter mAdapter;
    private RxBleClient rxBleClient;
    /**
     * Addresses already tried for the current device name.
     */
    private ArrayList<String> watchMatchs = new ArrayList<String>();
    private Disposable scanSubscription;
    private RxBleDevice rxBleDevice;
    private Disposable observingDisposable;
    private Disposable connectionDisposable;
    /**
     * True from the start of a scan until notifications are set up or stopConnection runs;
     * getStatus reports CONNECTING while it is set.
     */
    private boolean connectionStarted;
    /**
     * While true, connection failures start a new scan through findWatchMatch; cleared once
     * notifications are set up or by stopConnection.
     */
    private boolean retryConnection;
    /**
     * Name of the device being sought; null means no connection is wanted, and scan results are
     * then ignored.
     */
    private String mDevice;
    private RxBleConnection rxBleConnection;
    /**
     * Characteristic used for notifications, reads and writes; set by registerNotification.
     */
    private BluetoothGattCharacteristic usingCharacteristic;

    private BTMessageDigestor messageDigestor;

    private ArrayList<HMBTListener> btListeners = new ArrayList<HMBTListener>();
    private static final int TIMEOUT_MESSAGE = 0; //marker message while the timeout is attached
    private static final long TIMEOUT = 15000L; //after 15 seconds if has not done, stop it.
    /**
     * Bound to the looper of the thread that builds the manager; carries the timeout runnable and
     * the marker message that flags it as attached.
     */
    private Handler mHandler = new Handler();
    private Runnable connectionTimeOut = new Runnable(){
        @Override
        public void run() {
            LogUtils.log(TAG, "=connectionTimeOut=");
            // Removing the marker lets a later attach schedule a fresh timeout.
            mHandler.removeMessages(TIMEOUT_MESSAGE);
            if(!HMBluetoothManager.this.isConnected()){
                HMBluetoothManager.this.stopConnection();
                // The true flag also sends the error out as a local broadcast.
                HMBluetoothManager.this.notifyError(HMBluetoothManager.this.mContext.getString(R.string.BT_ERROR_TIMEOUT), true);
                HMBluetoothManager.this.notifyDisconnected();
            }
        }
    };

    private HMBluetoothManager(Context ctx){
        this.mContext = ctx;
        this.rxBleClient = RxBleClient.create(ctx);
        this.mAdapter = BluetoothAdapter.getDefaultAdapter();
        this.messageDigestor = new BTMessageDigestor();
    }

    /**
     * Init the manager (One time per execution
     * @param context
     */
    public static void init(final Context context){
        if(instance == null){
            // Only the application context is kept, so the long-lived singleton holds no activity
            // or service context.
            instance = new HMBluetoothManager(context.getApplicationContext());

            // A remembered device name starts a connection at once.
            String btdevice = PreferenceData.getBluetoothDevice();
            if(btdevice != null)
                HMBluetoothManager.instance.connectToDevice(btdevice);
        }
    }

    /**
     * Return a valid BluetoothManger
     * @return BluetoothManager manager
     */
    public static HMBluetoothManager getInstance(){
        return HMBluetoothManager.instance;
    }

    /**
     * Starts seeking the named device and replaces any current scan or link; a null name is
     * ignored.
     */
    public void connectToDevice(String name){

        if(name == null)
            return;

        // disconnect keeps the tried-address list, so addresses already tried stay skipped until
        // stopConnection, or the drop of a set-up link, clears it.
        disconnect();//Reset all pending connections

        mDevice = name;
        retryConnection = true;
        proceedConnection();
    }

    /**
     * Attach the time out runnable if it has not been attached yet
     */
    private void attachTimeoutRunnable(){
        // A pending marker message stands for an attached timeout, so the runnable is posted only
        // when no marker is pending.
        if(!mHandler.hasMessages(TIMEOUT_MESSAGE)){
            LogUtils.log(TAG, "==attachTimeoutRunnable()==");
            mHandler.sendEmptyMessage(TIMEOUT_MESSAGE);
            mHandler.postDelayed(connectionTimeOut, TIMEOUT);
        }
    }

    /**
     * Dettach the time out runnable if it has been attached
     */
    private void removeTimeoutRunnable(){
        // Drops the marker and the pending timeout runnable together.
        if(mHandler.hasMessages(TIMEOUT_MESSAGE)){
            LogUtils.log(TAG, "==removeTimeoutRunnable()==");
            mHandler.removeMessages(TIMEOUT_MESSAGE);
            mHandler.removeCallbacks(connectionTimeOut);
        }
    }

    /**
     * Start the scanning
     * Emit the Message Intent when start the scan
     */
    private void proceedConnection(){
        // Does nothing after stopConnection, because that method clears mDevice.
        if(mDevice == null)
            return;

        attachTimeoutRunnable();

        connectionStarted = true;

        //Send broadcast message about the start find the watch
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_SMARTWATCH_CONNECTION_CHANGED)));

        // The scan starts 10 ms later on the main looper. The filter matches the advertised name,
        // and each result goes to checkForDevice.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run() {
                scanSubscription = rxBleClient.scanBleDevices(
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                                .build(),
                        new ScanFilter.Builder()
                                .setDeviceName(mDevice)
                                .build()).subscribe(result -> {
                    LogUtils.log(TAG, "=scanResult()=");
                    BluetoothDevice bluetoothDevice = result.getBleDevice().getBluetoothDevice();
                    checkForDevice(bluetoothDevice);
                }, throwable -> {
                            LogUtils.log(TAG, "=[ERROR]scanResult()=");
                            throwable.printStackTrace();
                            // A scan error ends the whole attempt: retries are turned off and
                            // listeners hear of a disconnect.
                            HMBluetoothManager.this.stopConnection();
                        }
                );
            }
        }, 10);
    }

    /**
     * Stop the bluetooth connection
     */
    public void stopConnection(){
        // Turns off retries and clears the name and the tried addresses before disconnecting, so
        // late callbacks reaching findWatchMatch, proceedConnection or checkForDevice do nothing.
        removeTimeoutRunnable();

        retryConnection = false;
        watchMatchs.clear();
        connectionStarted = false;
        mDevice = null;
        disconnect();//Reset all pending connections
        notifyDisconnected();
    }

    /**
     * Drops the scan, the device, the connection and its subscription, but keeps mDevice,
     * retryConnection and the tried addresses, so each caller decides whether a rescan follows.
     */
    private void disconnect(){
        this.stopScan();
        this.rxBleDevice = null;
        this.rxBleConnection = null;
        if(connectionDisposable != null) {
            connectionDisposable.dispose();
            connectionDisposable = null;
        }
    }

    public void stopScan(){
        //Don't scan anymore
        if(scanSubscription != null) {
            scanSubscription.dispose();
            scanSubscription = null;
        }
    }

    private void checkForDevice(BluetoothDevice device){

        if(mDevice == null)
            return;

        if (device.getName() != null){
            LogUtils.log(TAG, "=discoveryDevicesReceiver() - " + device.getAddress() + "=");
            // Names must match exactly, case included.
            if(device.getName().compareTo(mDevice) == 0){
                boolean founded = false;
                // Each address is tried at most once until stopConnection, or the drop of a set-up
                // link, clears the list, so a rescan moves on to other devices with the same name.
                // Addresses are compared ignoring case.
                for(int i = 0; i < watchMatchs.size(); i++)
                    if(watchMatchs.get(i).compareToIgnoreCase(device.getAddress()) == 0) {
                        founded = true;
                        break;
                    }
                if(!founded){
                    LogUtils.log(TAG, "=discoveryDevicesReceiver() - " + device.getAddress() + "=");
                    watchMatchs.add(device.getAddress());
                    connectToDeviceWithAddress(device.getAddress());
                    return;
                }
            }
        }
    }

    /**
     * Stops scanning and watches the device's connection state, broadcasting every change. After
     * 10 ms it opens a direct connection with autoConnect set to false. If service discovery finds
     * no usable characteristic, or discovery fails, it disconnects and rescans while retries are
     * on.
     */
    private void connectToDeviceWithAddress(String address){

        LogUtils.log(TAG, "=connectToDeviceWithAddress= " + address);
        this.stopScan();

        //Get the Interface of the RXBleDevice
        this.rxBleDevice = this.rxBleClient.getBleDevice(address);

        //Observe this connection
        if(this.observingDisposable != null) {
            this.observingDisposable.dispose();
            this.observingDisposable = null;
        }
        // Each state change sends the connection-changed broadcast; the previous device's observer
        // was disposed just above, so only the current device is watched.
        this.observingDisposable = this.rxBleDevice.observeConnectionStateChanges().subscribe(state -> {
                    LogUtils.log(TAG, "=NEW STATUS=" + state.toString());
                    //Notiffy Connection Changed
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_SMARTWATCH_CONNECTION_CHANGED)));
                },
                throwable -> throwable.printStackTrace()
        );

        // Disposing the old connection subscription releases any earlier link before the new one
        // is opened.
        if(this.connectionDisposable != null) {
            this.connectionDisposable.dispose();
            this.connectionDisposable = null;
        }

        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run() {
                HMBluetoothManager.this.connectionDisposable =
                        HMBluetoothManager.this.rxBleDevice.establishConnection(false)
                                .subscribe(connection -> {
                                    HMBluetoothManager.this.rxBleConnection = connection;
                                    HMBluetoothManager.this.rxBleConnection.discoverServices()
                                            .subscribe(services -> {
                                                // Kept for getCharacteristic. If no characteristic
                                                // qualifies, the device is treated as the wrong one,
                                                // and the next scan skips its address.
                                                rxBleServices = services.getBluetoothGattServices();
                                                BluetoothGattCharacteristic useCharacteristic = HMBluetoothManager.this.getCharacteristic();
                                                if(useCharacteristic != null) {
                                                    LogUtils.log(TAG, "=SERVICES FOUND=");
                                                    //Create a connection to this
                                                    HMBluetoothManager.this.registerNotification(useCharacteristic);
                                                } else {
                                                    LogUtils.log(TAG, "=SERVICES NOT FOUND=");
                                                    disconnect();
                                                    findWatchMatch();
                                                }
                                            }, throwable -> {
                                                disconnect();
                                                findWatchMatch();
                                            });
                                }, throwable -> {
                                    disconnect();
                                    // Retry is off only once the link was set up: its drop is
                                    // reported and the watch is sought again.
                                    if(!retryConnection && mDevice != null) {
                                        notifyDisconnected();
                                        watchMatchs.clear();
                                        retryConnection = true;
                                    }
                                    // Rescans only while retries are on; after the drop of a
                                    // set-up link, retries were switched back on just above.
                                    findWatchMatch();
                                });
            }
        }, 10);
    }

    /**
     * Returns the first characteristic, in discovery order, that has at least one descriptor, or
     * null if none has.
     */
    private BluetoothGattCharacteristic getCharacteristic(){
        for (int i = 0; i < rxBleServices.size(); i++) {
            List<BluetoothGattCharacteristic> characteristics = rxBleServices.get(i).getCharacteristics();
            for (int j = 0; j < characteristics.size(); j++) {
                if(characteristics.get(j).getDescriptors().size() > 0){
                    return characteristics.get(j);
                }
            }
        }
        return null;
    }

    /**
     * Starts a scan only while retryConnection is set; after stopConnection or a finished setup, a
     * failure here starts nothing.
     */
    private void findWatchMatch(){
        if(this.retryConnection) {
            proceedConnection();
        }
    }


    /**
     * Requires a live link. setupNotification emits once when notifications are set up, and that
     * ends the attempt: the timeout is removed, retries stop and listeners hear btConnected.
     * flatMap then yields the bytes of each notification, which feed the digestor, and each
     * completed message is passed to listeners.
     */
    private void registerNotification(BluetoothGattCharacteristic characteristic){
        if(this.rxBleConnection == null || !this.isConnected())
            return;

        this.usingCharacteristic = characteristic;
        LogUtils.log(TAG, "=registerNotification( " + this.usingCharacteristic.getUuid() + " )=");
        this.rxBleConnection.setupNotification(this.usingCharacteristic.getUuid()).doOnNext(observable -> {
            this.removeTimeoutRunnable();
            this.connectionStarted = false;
            this.retryConnection = false;
            this.notifyConnected();
        }).flatMap(observable -> observable).subscribe(bytes -> {
            if(this.messageDigestor.read(bytes))
                this.notifyMessageRead(this.messageDigestor.getMessage());
        }, throwable ->{
            // Notification errors go only to listeners, with no broadcast.
            this.notifyError(throwable.getLocalizedMessage(), false);
        });
    }

    /**
     * Reads the state of the default adapter, whatever the link state.
     */
    public boolean isEnabled(){
        return mAdapter.isEnabled();
    }

    public String getName(){
        return mAdapter.getName();
    }

    public boolean isConnected(){
        return this.rxBleDevice != null && this.rxBleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * While connecting or disconnecting, isConnected and isDisconnected both return false.
     */
    public boolean isDisconnected(){
        return this.rxBleDevice == null || this.rxBleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED;
    }

    /**
     * connectionStarted takes priority over the device state, so an attempt that is still scanning
     * reports CONNECTING.
     */
    public RxBleConnection.RxBleConnectionState getStatus(){
        if(this.connectionStarted){
            return RxBleConnection.RxBleConnectionState.CONNECTING;
        }else if(this.rxBleDevice != null){
            return this.rxBleDevice.getConnectionState();
        }
        return RxBleConnection.RxBleConnectionState.DISCONNECTED;
    }

    /**
     * Polls the characteristic. Each read waits 10 ms and feeds the digestor, and another read is
     * chained until the digestor reports a complete message, which listeners then receive. A read
     * error stops the chain and is passed to listeners.
     */
    public void readMessage(){
        if(this.rxBleConnection == null || this.usingCharacteristic == null)
            return;

        //Wait 10 ms...
        if(this.isConnected()){
            Handler handler = new Handler(mContext.getMainLooper());
            handler.postDelayed(new Runnable(){
                public void run() {
                    // The link may have dropped while this read waited.
                    if(HMBluetoothManager.this.rxBleConnection == null)
                        return;
                    HMBluetoothManager.this.rxBleConnection.readCharacteristic(usingCharacteristic.getUuid())
                            .subscribe(characteristicValue -> {
                                 if(HMBluetoothManager.this.messageDigestor.read(characteristicValue)) {
                                     HMBluetoothMessage message = HMBluetoothManager.this.messageDigestor.getMessage();
                                     HMBluetoothManager.this.notifyMessageRead(message);
                                 } else
                                     HMBluetoothManager.this.readMessage();

                            }, throwable -> {
                                HMBluetoothManager.this.notifyError(throwable.getLocalizedMessage(), false);
                            });
                }
            }, 10);
        }
    }

    /**
     * Sends only over a live link. setMessage first clears the shared digestor, which drops any
     * incoming message still being assembled.
     */
    public void writeMessage(HMBluetoothMessage message){

        if(this.rxBleConnection == null || this.usingCharacteristic == null)
            return;

        if(this.isConnected()) {
            //Send a new clear message
            this.messageDigestor.setMessage(message);
            this.proceedWrite();
        }
    }

    /**
     * Sends one packet 10 ms after each call, and the next call is made only after that write
     * succeeds. When moveWriting reports the end, listeners get the loaded message. A failed write
     * stops the chain and reports the error.
     */
    private void proceedWrite(){
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable(){
            public void run() {
                // The link may have dropped while this packet waited.
                if(HMBluetoothManager.this.rxBleConnection == null)
                    return;
                // The packet depends on the digestor state, which moveWriting advanced after the
                // previous write.
                byte[] array = HMBluetoothManager.this.messageDigestor.nowArray();
                HMBluetoothManager.this.rxBleConnection.writeCharacteristic(HMBluetoothManager.this.usingCharacteristic.getUuid(), array)
                        .subscribe(byteBuffer -> {
                            if(HMBluetoothManager.this.messageDigestor.moveWriting()) {
                                HMBluetoothMessage message = HMBluetoothManager.this.messageDigestor.getMessage();
                                HMBluetoothManager.this.notifyMessageWritten(message);
                            } else
                                proceedWrite();
                        }, throwable -> HMBluetoothManager.this.notifyError(throwable.getLocalizedMessage(), false));
            }
        }, 10);
    }

    /**
     * Listeners are unique by concrete class: a second listener of the same class is ignored even
     * if it is a different object. A new listener hears btConnected at once if the link is up.
     */
    public void addListener(HMBTListener listener) {
        for(int i = 0; i < btListeners.size(); i++)
            if(btListeners.get(i).getClass().equals(listener.getClass()))
                return;
        btListeners.add(listener);
        if(this.isConnected())
            listener.btConnected();
    }

    /**
     * Removes the listener whose class matches, which need not be the same object.
     */
    public void removeListener(HMBTListener listener) {
        for(int i = 0; i < btListeners.size(); i++)
            if(btListeners.get(i).getClass().equals(listener.getClass())) {
                btListeners.remove(i);
                return;
            }
    }

    /**
     * Each connection event goes to every listener and also to the connection-changed broadcast.
     */
    private void notifyConnected(){
        for(int i = 0; i < this.btListeners.size(); i++)
            this.btListeners.get(i).btConnected();
        //Notiffy Connection Changed
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_SMARTWATCH_CONNECTION_CHANGED)));
    }

    private void notifyDisconnected(){
        for(int i = 0; i < this.btListeners.size(); i++)
            this.btListeners.get(i).btDisconnected();
        //Notiffy Connection Changed
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_SMARTWATCH_CONNECTION_CHANGED)));
    }

    /**
     * Listeners always get the error; notify also sends it as a local broadcast under the
     * "message" extra.
     */
    private void notifyError(String error, boolean notify){
        for(int i = 0; i < this.btListeners.size(); i++) {
            this.btListeners.get(i).btError(error);
        }
        if(notify) {
            //Send BT Error to general thread
            Intent intent = new Intent(mContext.getString(R.string.BROADCAST_BT_ERROR_MESSAGE));
            intent.putExtra("message", error);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    private void notifyMessageRead(HMBluetoothMessage message){
        for(int i = 0; i < this.btListeners.size(); i++)
            this.btListeners.get(i).btMessageRead(message);
    }

    private void notifyMessageWritten(HMBluetoothMessage message){
        for(int i = 0; i < this.btListeners.size(); i++)
            this.btListeners.get(i).btMessageWritten(message);
    }

    /**
     * Interface to make the calls
     */
    public interface HMBTListener{

        /**
         * Device is now connected.
         */
        void btConnected();

        /**
         * When the device has been disconnected
         */
        void btDisconnected();

        /**
         * Some error heappend in the connection, read or write
         * @param error
         */
        void btError(String error);

        /**
         * A message has been read
         * @param message
         */
        void btMessageRead(HMBluetoothMessage message);

        /**
         * Some data has been sent.
         * @param sended
         */
        void btMessageWritten(HMBluetoothMessage sended);

    }

}
