/*
 * Drives SmartwatchController and HMBluetoothManager over Robolectric's Bluetooth shadows. The
 * tests cover scan start and timeout, the two-step AUFirst/AUSecond pairing, a denied pairing,
 * queued operations dropped on stopConnection, and a new scan after a connected link drops. Setup
 * replaces the manager's static instance, so each test gets a manager bound to its own
 * application. link plants proxy RxBleDevice and RxBleConnection objects in the manager's private
 * fields, so writes are captured without a real link. lastMessage reassembles the captured packets
 * with a BTMessageDigestor.
 */
package com.evtevio.happimeter.controllers;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.bluetoothUtils.BTMessageDigestor;
import com.evtevio.happimeter.bluetoothUtils.HMBluetoothManager;
import com.evtevio.happimeter.bluetoothUtils.HMBluetoothMessage;
import com.evtevio.happimeter.utils.PreferenceData;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.Single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmartwatchControllerTest extends AppTestCase {

    private Application app;
    private SmartwatchController controller;
    /**
     * Collects the what of each message the controller sends to the handler added in setup, in
     * arrival order.
     */
    private final List<Integer> told = new ArrayList<>();

    /**
     * A phone with Bluetooth on, the scan allowed and no watch paired, its Bluetooth manager started
     * afresh for this test's application, and the screen's handler on the controller.
     */
    @Before
    public void bluetoothOn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothAdapter.getDefaultAdapter().setName("Phone");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceData.setBluetoothDevice(null);
        // instance is a private static field, so it is set to null by reflection. That forces init
        // to build a new manager for this application instead of keeping one from an earlier test.
        Field instance = HMBluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        HMBluetoothManager.init(app);
        controller = new SmartwatchController(app);
        // The handler runs on the main looper, so told only fills when that looper is idled or
        // waited on.
        controller.addHandler(new Handler(Looper.getMainLooper(), message -> told.add(message.what)));
    }

    @After
    public void stopBluetooth() {
        // The manager is one shared instance, so its connection is stopped after every test.
        HMBluetoothManager.getInstance().stopConnection();
    }

    @Test
    public void scansForTheWatchAndReportsTheTimeout() throws Exception {
        List<String> errors = new ArrayList<>();
        // Every broadcast on the BROADCAST_BT_ERROR_MESSAGE action adds its "message" extra to
        // errors.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { errors.add(intent.getStringExtra("message")); }
        }, new IntentFilter(app.getString(R.string.BROADCAST_BT_ERROR_MESSAGE)));

        controller.auth("HM-Watch");
        // After one second the scan from auth must be active, with its first filter on the watch's
        // name. The only handler message so far must be DEVICE_CONNECTION_START.
        TestSupport.idle(Duration.ofSeconds(1));
        assertEquals("HM-Watch", shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().get(0).getDeviceName());
        assertEquals(List.of(SmartwatchController.DEVICE_CONNECTION_START), told);
        assertTrue(errors.isEmpty());

        // Sixteen seconds after auth, exactly one timeout error must have been broadcast and no
        // scan may remain active.
        TestSupport.idle(Duration.ofSeconds(15));
        assertEquals(List.of(app.getString(R.string.BT_ERROR_TIMEOUT)), errors);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void pairsTheWatchThroughTheTwoStepExchange() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        controller.auth("HM-Watch");
        TestSupport.idle(Duration.ofMillis(100));

        // The watch found and linked: a link that takes each packet the phone writes.
        List<byte[]> written = new ArrayList<>();
        HMBluetoothManager manager = HMBluetoothManager.getInstance();
        // getConnectionState reports CONNECTED; every other method on this device proxy returns
        // null.
        link(manager, "rxBleDevice", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RxBleDevice.class},
                (proxy, method, args) -> method.getName().equals("getConnectionState") ? RxBleConnection.RxBleConnectionState.CONNECTED : null));
        // Any call on this connection proxy is taken as a write: its second argument is recorded
        // as the packet, and a Single of it is returned.
        link(manager, "rxBleConnection", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RxBleConnection.class},
                (proxy, method, args) -> {
                    written.add((byte[]) args[1]);
                    return Single.just(args[1]);
                }));
        // A characteristic with a random UUID and no properties or permissions, only so the
        // manager has one to write to.
        link(manager, "usingCharacteristic", new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0));
        // Stops the scan that auth started, since the link has just been set up by hand.
        manager.stopScan();

        // Reporting the connection makes the controller write AUFirst, whose DeviceName is the
        // adapter name "Phone" set in setup.
        controller.btConnected();
        TestSupport.waitFor(() -> lastMessage(written) != null);
        assertEquals("AUFirst", lastMessage(written).getTitle());
        assertEquals("Phone", lastMessage(written).getData().getString("DeviceName"));

        // The watch's reply to AUFirst is "Accepted". After it, the controller must report
        // DEVICE_CONNECTION_SUCCESS.
        controller.btMessageRead(new HMBluetoothMessage("AUFirst", "Accepted", null));
        TestSupport.waitFor(() -> told.contains(SmartwatchController.DEVICE_CONNECTION_SUCCESS));
        // The last whole message must be AUSecond. It carries the signed-up user's id and the
        // device password stored in PreferenceData, and the watch's name is saved as the paired
        // device.
        HMBluetoothMessage second = lastMessage(written);
        assertEquals("AUSecond", second.getTitle());
        assertEquals(me.id, second.getData().getInt("HappimeterUserId"));
        assertEquals(PreferenceData.getDevicePassword(), second.getData().getString("Password"));
        assertEquals("HM-Watch", PreferenceData.getBluetoothDevice());
        // Every packet written over the whole exchange fits in 20 bytes.
        assertTrue(written.stream().allMatch(packet -> packet.length <= 20));
    }

    @Test
    public void storesNoPairingWhenTheWatchDenies() throws Exception {
        controller.auth("Other-Watch");
        TestSupport.idle(Duration.ofMillis(100));
        // A "Denied" reply must end in DEVICE_CONNECTION_DENIED, with no device stored and no scan
        // still active.
        controller.btMessageRead(new HMBluetoothMessage("AUFirst", "Denied", null));
        TestSupport.waitFor(() -> told.contains(SmartwatchController.DEVICE_CONNECTION_DENIED));
        assertEquals(null, PreferenceData.getBluetoothDevice());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void dropsTheQueuedWriteAndReadWhenTheLinkIsLost() throws Exception {
        HMBluetoothManager manager = HMBluetoothManager.getInstance();
        List<String> calls = new ArrayList<>();
        link(manager, "rxBleDevice", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RxBleDevice.class},
                (proxy, method, args) -> method.getName().equals("getConnectionState") ? RxBleConnection.RxBleConnectionState.CONNECTED : null));
        // This proxy only records the name of each method called, so any write or read that
        // reaches the connection shows up in calls.
        link(manager, "rxBleConnection", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RxBleConnection.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return Single.just(new byte[0]);
                }));
        link(manager, "usingCharacteristic", new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0));

        manager.writeMessage(new HMBluetoothMessage("AUFirst", "Hallo", new JSONObject()));
        manager.readMessage();
        // The write and the read are queued, then the connection is stopped before the looper
        // runs. Even after 100 ms of idling, calls must still be empty.
        manager.stopConnection();
        TestSupport.idle(Duration.ofMillis(100));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void reportsTheDropOfASetUpLinkAndSeeksTheWatchAgain() throws Exception {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are granted as well, on top of the location
        // permissions from setup.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        List<String> heard = new ArrayList<>();
        HMBluetoothManager manager = HMBluetoothManager.getInstance();
        manager.addListener(new HMBluetoothManager.HMBTListener() {
            @Override public void btConnected() { heard.add("connected"); }
            @Override public void btDisconnected() { heard.add("disconnected"); }
            @Override public void btError(String error) { heard.add("error"); }
            @Override public void btMessageRead(HMBluetoothMessage message) { }
            @Override public void btMessageWritten(HMBluetoothMessage sended) { }
        });
        manager.connectToDevice("HM-Watch");
        TestSupport.idle(Duration.ofMillis(100));
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(watch).setName("HM-Watch");
        // The loop runs over a copy of the callback list, so it is unaffected if a callback
        // removes itself from the scanner.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            // Each scan callback gets a match for the named watch, with RSSI −50, timestamp 0 and
            // no scan record.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(watch, null, -50, 0));
        }
        // Waits until a GATT connection to the watch has been opened.
        TestSupport.waitFor(() -> !shadowOf(watch).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(watch).getBluetoothGatts().get(0);
        // The characteristic supports notify and has a writable descriptor with the given UUID. It
        // sits in a primary service that the shadow GATT offers on discovery, with notifications
        // allowed.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // A connected state change from the GATT callback must lead to the listener's btConnected.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        TestSupport.waitFor(() -> heard.contains("connected"));

        // A disconnect on the same GATT must reach btDisconnected. After 100 ms a new scan
        // filtered on "HM-Watch" must be active.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        TestSupport.waitFor(() -> heard.contains("disconnected"));
        TestSupport.idle(Duration.ofMillis(100));
        assertEquals("HM-Watch", scanner.getActiveScans().get(0).scanFilters().get(0).getDeviceName());
    }

    /**
     * Sets the manager's private field of the given name. getDeclaredField throws if no such field
     * exists.
     */
    private static void link(HMBluetoothManager manager, String name, Object value) throws Exception {
        Field field = HMBluetoothManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(manager, value);
    }

    /** The last whole message in the packets written, read as the watch reads them. */
    private static HMBluetoothMessage lastMessage(List<byte[]> packets) {
        // Reads a copy of the list, so the loop sees a fixed set of packets. Each completed
        // message replaces the one before, and trailing packets that don't finish a message are
        // ignored. Returns null when no packet completes a message.
        BTMessageDigestor reader = new BTMessageDigestor();
        HMBluetoothMessage message = null;
        for (byte[] packet : new ArrayList<>(packets)) {
            if (reader.read(packet)) {
                message = reader.getMessage();
            }
        }
        return message;
    }
}
