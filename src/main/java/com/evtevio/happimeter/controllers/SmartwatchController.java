/*
 * Pairs the phone with a watch over Bluetooth through a two-step handshake. auth registers this
 * controller as a listener on the shared Bluetooth manager and connects. Once connected, an
 * "AUFirst" greeting with the device name is sent. An accepted reply triggers an "AUSecond"
 * message carrying the user id and a fresh password, and once AUSecond is written the pairing is
 * complete. connectingDevice holds the device from auth until that last step, and progress reaches
 * handlers through the DEVICE_CONNECTION_ codes.
 */
package com.evtevio.happimeter.controllers;

import android.content.Context;

import com.evtevio.happimeter.bluetoothUtils.HMBluetoothManager;
import com.evtevio.happimeter.bluetoothUtils.HMBluetoothMessage;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.UUID;

import org.json.JSONObject;

public class SmartwatchController extends Controller implements HMBluetoothManager.HMBTListener {

	public static final int DEVICE_CONNECTION_START = 1;
	public static final int DEVICE_CONNECTION_DENIED = 2;
	public static final int DEVICE_CONNECTION_SUCCESS = 3;
	public static final int DEVICE_CONNECTION_END_FAILURE = 4;
	
	private String connectingDevice;
	
	public SmartwatchController(Context context) {
		super(context);
	}
	
	@Override
	public boolean handleMessage(int message, Object data) {
		return false;
	}
	
	public void auth(String newDevice){
		connectingDevice = newDevice;
		HMBluetoothManager.getInstance().addListener(this);
		HMBluetoothManager.getInstance().connectToDevice(newDevice);
		notifyHandlers(DEVICE_CONNECTION_START, null);
	}

	// HMBTListener
	@Override
	public void btConnected() {
		JSONObject info = new JSONObject();
		try {
			info.put("DeviceName", HMBluetoothManager.getInstance().getName());
			HMBluetoothManager.getInstance().writeMessage(new HMBluetoothMessage("AUFirst", "Hallo", info));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void btMessageRead(HMBluetoothMessage receivedMessage) {
		try {
			// Replies with any title other than AUFirst are ignored. Within AUFirst, any value
			// other than exactly "Accepted" counts as a denial.
			if(receivedMessage.getTitle().compareTo("AUFirst") == 0){
				if(receivedMessage.getValue().compareTo("Accepted") == 0){
					JSONObject info = new JSONObject();
					// A new random UUID becomes the device password and is stored before it is
					// sent, so the stored value matches the one the watch receives.
					String devicePassword = UUID.randomUUID().toString();
					PreferenceData.setDevicePassword(devicePassword);
					info.put("HappimeterUserId", PreferenceData.getMe().id);
					info.put("Password", devicePassword);
					info.put("PhoneOs", "Android");
					HMBluetoothManager.getInstance().writeMessage(new HMBluetoothMessage("AUSecond", "AUSecond", info));
				}else{
					// denied
					notifyHandlers(DEVICE_CONNECTION_DENIED, null);
					HMBluetoothManager.getInstance().stopConnection();
				}
			}
		} catch (Exception e) {
			// Any exception while building or sending the reply ends the attempt with a failure
			// event and closes the connection.
			e.printStackTrace();
			notifyHandlers(DEVICE_CONNECTION_END_FAILURE, null);
			HMBluetoothManager.getInstance().stopConnection();
		}
	}

	@Override
	public void btMessageWritten(HMBluetoothMessage writtenMessage) {
		if(writtenMessage.getTitle().compareTo("AUSecond") == 0){
			// The device is saved as the paired one only after AUSecond has been written. The
			// listener is then removed, so later traffic no longer reaches this controller.
			PreferenceData.setBluetoothDevice(connectingDevice);
			connectingDevice = null;
			HMBluetoothManager.getInstance().removeListener(this);
			notifyHandlers(DEVICE_CONNECTION_SUCCESS, null);
		}
	}

	@Override
	public void btDisconnected() {
		HMBluetoothManager.getInstance().removeListener(this);
	}

	@Override
	public void btError(String errMsg) {
		HMBluetoothManager.getInstance().stopConnection();
		notifyHandlers(DEVICE_CONNECTION_END_FAILURE, errMsg);
	}
}
