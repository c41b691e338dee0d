/*
 * Keeps the app's settings and session state in the default SharedPreferences, with static fields
 * caching parsed values so that repeated reads skip the store and JSON parsing. Per-device data
 * uses keys made of a prefix plus the device id: "D_" holds the connected user's JSON, "M_" and
 * "S_" hold the survey and sensor timestamps, and "D_<id>_WORKSHOP_MODE" holds a flag. Most
 * setters update the cache, commit synchronously, then send a local broadcast so listeners can
 * refresh. initialize must run before any other method, because every accessor uses the shared
 * preferences and context it sets. On a slave build, setExploreNode switches the current user and
 * token to those of a connected device, and the timestamp getters then read that device's keys.
 */
package com.evtevio.happimeter.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.Node;
import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.models.ClassifierPredictionModel;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.utils.TreeLoader;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.models.ConnectionUserModel;
import com.evtevio.happimeter.services.GPSDataSevice;
import com.evtevio.happimeter.services.LoginUserService;
import com.evtevio.happimeter.services.UserInfoService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceData {

	/**
	 * Set once by initialize and null until then; every read and write goes through it.
	 */
	private static SharedPreferences instance;
	private static Context mContext;

	/**
	 * The next four caches are filled lazily from the store. They stay null when nothing is
	 * stored, so later reads query the store again.
	 */
	private static String userToken;
	private static MeModel me;
	private static ClassifierPredictionModel predictionModel;
	private static Location lastPosition;
	/**
	 * In-memory mirror of the "D_" keys, keyed by device id; filled by connectUserToDevice and by
	 * successful lookups in getUserConnectedForDevice.
	 */
	private static HashMap<String, ConnectionUserModel> userConnected = new HashMap<>();

	/**
	 * -1 is a "not loaded yet" sentinel; getFriendRequests replaces it with the stored value on
	 * first read.
	 */
	private static int friendRequests = -1;

	/**
	 * Node whose user is currently active on a slave build; it is kept only in memory and set only
	 * through setExploreNode.
	 */
	private static Node exploreNode;
	private static String bluetoothDevice;

	/**
	 * Only the first call has effect, and later contexts are ignored. The application context is
	 * kept so that the static field holds no Activity.
	 */
	public static void initialize(Context context) {
		if (instance == null) {
			mContext = context.getApplicationContext();
			instance = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
	}

	/**
	 * Checks the map first, then parses the "D_"+id JSON and caches the result. A missing key
	 * returns null. Malformed JSON is printed and null is returned without caching, so the next
	 * call parses again.
	 */
	public static ConnectionUserModel getUserConnectedForDevice(String id){
		if(userConnected.containsKey(id))
			return userConnected.get(id);

		String json = instance.getString("D_"+id, null);
		ConnectionUserModel model = null;
		if(json != null)
		{
			try {
				JSONObject jsonRaw = new JSONObject(json);
				model = new ConnectionUserModel(jsonRaw);
				userConnected.put(id, model);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return model;
	}

	/**
	 * The model must be non-null because toJson is called on it. The map, the store, listeners and
	 * LoginUserService are updated in that order.
	 */
	public static void connectUserToDevice(String device, ConnectionUserModel model){
		userConnected.put(device, model);
		SharedPreferences.Editor editor = instance.edit();
		editor.putString("D_"+device, model.toJson().toString());
		editor.commit();

		//Notify that the list of users connected has changed
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_NODE_ACCOUNT_CHANGED)));

            LoginUserService.updateUserInfo(device, model);

	}

	public static void updateUserDevice(String device, JSONObject deviceData){
		// Only devices already known are changed; an unknown id does nothing and sends no
		// broadcast.
		ConnectionUserModel userData = getUserConnectedForDevice(device);
		if(userData != null){
			// Mutates the cached model in place, so the map sees the change before it is re-saved.
			userData.meModel.update(deviceData);
			SharedPreferences.Editor editor = instance.edit();
			editor.putString("D_"+device, userData.toJson().toString());
			editor.commit();

			LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_NODE_ACCOUNT_CHANGED)));
		}
	}

	/**
	 * Clears the user JSON and both timestamp keys for the device, then tells LoginUserService
	 * with a null model.
	 */
	public static void disconnectDevice(String device){
		userConnected.remove(device);
		SharedPreferences.Editor editor = instance.edit();
		editor.remove("D_"+device);
		editor.remove("M_"+device);
		editor.remove("S_"+device);
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_NODE_ACCOUNT_CHANGED)));

            LoginUserService.updateUserInfo(device, null);
	}

	public static String getLastSurveyTimestamp(String device){
		return instance.getString("M_"+device, null);
	}

	public static void setLastSurveyTimestamp(String device, String timestamp){
		SharedPreferences.Editor editor = instance.edit();
		// A null timestamp removes the key, so the getter's null default comes back.
		if(timestamp == null)
			editor.remove("M_"+device);
		else
			editor.putString("M_"+device, timestamp);
		editor.commit();
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_LAST_WATCH_SURVEY_TIMESTAMP)));
	}

	public static String getLastWatchSensorTimestamp(String device){
		return instance.getString("S_"+device, null);
	}

	public static void setLastWatchSensorTimestamp(String device, String timestamp){
		SharedPreferences.Editor editor = instance.edit();
		if(timestamp == null)
			editor.remove("S_"+device);
		else
			editor.putString("S_"+device, timestamp);
		editor.commit();
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_LAST_WATCH_SENSOR_TIMESTAMP)));
	}

	/**
	 * Returns false on non-slave builds or when the node id has no entry in the in-memory map. The
	 * device must therefore have been connected or looked up in this process first.
	 */
	public static boolean setExploreNode(Node node){
		if(!HMAplication.IS_SLAVE())
			return false;

		ConnectionUserModel model = userConnected.get(node.getId());
		if(model == null)
			return false;

		exploreNode = node;
		// setMe and setUserCredentials persist and broadcast exactly as they would for a normal
		// login, so the device's user replaces the stored one.
		setMe(model.meModel);
		setUserCredentials(model.userToken);
		return true;
	}

	/**
	 * Show the intro
	 *
	 * @return boolean value
	 */
	public static Boolean showIntro() {
		return instance.getBoolean("SHOW_INTRO", true);
	}

	/**
	 * Set the value for the intro
	 *
	 * @param value boolean value
	 */
	public static void setShowIntro(Boolean value) {
		Editor editor = instance.edit();
		editor.putBoolean("SHOW_INTRO", value);
		editor.commit();
	}

	/**
	 * Check if user has logged account
	 *
	 * @return boolean result
	 */
	public static boolean isUserLogged() {
		// Calls getMe so that a user persisted in an earlier run counts as logged in.
		return getMe() != null;
	}

	/**
	 * Retrieve user credentials
	 *
	 * @return user credentials, null otherwise
	 */
	public static String getUserCredentials() {
		// While no token is stored, every call reads the store again.
		if (userToken == null)
			userToken = instance.getString("USER_TOKEN", null);

		return userToken;
	}

	/**
	 * Save user credentials
	 *
	 * @param token user credentials
	 */
	public static void setUserCredentials(String token) {
		userToken = token;
		Editor editor = instance.edit();
		if (token != null)
			editor.putString("USER_TOKEN", userToken);
		else
			editor.remove("USER_TOKEN");
		editor.commit();

		// Passes the token, or null on logout, to HMConnection so that later API calls use it.
		HMConnection.setUserToken(userToken);
	}

	/**
	 * Retrieve the logged user
	 *
	 * @return ME model
	 */
	public static MeModel getMe() {
		// If parsing fails, me stays null and isUserLogged reports false.
		if (me == null) {
			String jsonString = instance.getString("ME_MODEL", null);

			if (jsonString != null) {
				try {
					JSONObject jsonRaw = new JSONObject(jsonString);
					me = MeModel.parseJSON(jsonRaw);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return me;
	}

	/**
	 * Stores me model information
	 *
	 * @param meUser me model
	 */
	public static void setMe(MeModel meUser) {
		me = meUser;

		Editor editor = instance.edit();
		// A null user removes the key. The broadcast and UserInfoService still run on clear.
		if (me != null)
			editor.putString("ME_MODEL", me.toJson().toString());
		else
			editor.remove("ME_MODEL");
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_ME)));
		UserInfoService.updateUserInfo();
	}

	/**
	 * Retrieve the stored prediction model
	 *
	 * @return prediction model
	 */
	public static ClassifierPredictionModel getPredictionModel() {
		if (predictionModel == null) {
			String jsonString = instance.getString("PREDICTION_MODEL_v2", null);

			if (jsonString != null) {
				try {
					JSONObject jsonRaw = new JSONObject(jsonString);
					predictionModel = ClassifierPredictionModel.parseJSON(jsonRaw);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return predictionModel;
	}

	/**
	 * Same cache, persist and broadcast pattern as setMe, stored under the "_v2" key read by
	 * getPredictionModel.
	 */
	public static void setPredictionModel(ClassifierPredictionModel prediction) {
		PreferenceData.predictionModel = prediction;

		Editor editor = instance.edit();
		if (prediction != null)
			editor.putString("PREDICTION_MODEL_v2", prediction.toJson().toString());
		else
			editor.remove("PREDICTION_MODEL_v2");
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_PREDICTION)));
	}

	/**
	 * User logout
	 */
	public static void logout() {

		// Remove user data
		setUserCredentials(null);
		// Each call below commits and broadcasts on its own, so listeners see a sequence of
		// updates and not one change.
		setMe(null);
		setPredictionModel(null);

		// Clean service checks
		setLastWatchSensorTimestamp(null);
		setLastServerSensorTimestamp(null);
		setLastSurveyTimestamp(null);
		setLastSurveyServerTimestamp(null);
		setFriendRequests(0);
		// Room -1 removes both chat keys, and the name argument is then unused.
		setLastChatRoom(-1, null);

		// Clean data
		TreeLoader.clearTree();
		// The local database is cleared only when the build is not a slave.
		if (!HMAplication.IS_SLAVE()) DatabaseUtils.clear();
	}

	/**
	 * Set the bluetooth device
	 * @param bluetoothDevice the device
	 */
	public static void setBluetoothDevice(String bluetoothDevice)
	{
		PreferenceData.bluetoothDevice = bluetoothDevice;
		Editor editor = instance.edit();
		// Android's Editor treats putString with null like remove, so a null device clears the
		// key.
		editor.putString("BLUETOOTH_DEVICE", bluetoothDevice);
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_BT_DEVICE)));
	}

	public static void removeBluetoothDevice(){
		bluetoothDevice = null;
		Editor editor = instance.edit();
		editor.remove("BLUETOOTH_DEVICE");
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_BT_DEVICE)));
	}

	/**
	 * Get the stored bluetooth device
	 */
	public static String getBluetoothDevice(){
		// A null cache makes every call read the store again until a device is saved.
		if(bluetoothDevice == null){
			bluetoothDevice = instance.getString("BLUETOOTH_DEVICE", null);
		}
		return bluetoothDevice;
	}

	/***
	 * Returns true only on the first call; the flag is cleared afterwards
	 * @return if should reset all data
     */
	public static boolean needResetV2(){
		// The default is true. On the very first call this returns true and stores false; every
		// later call returns false.
		boolean value = instance.getBoolean("RESET_V2", true);
		if(value){
			Editor editor = instance.edit();
			editor.putBoolean("RESET_V2", false);
			editor.commit();
		}
		return value;
	}

	/***
	 * Get last position
	 * @return last location
	 */
	public static Location getLastPosition(){
		// Only the latitude key is checked; longitude and altitude fall back to 0 if they are
		// absent. The Location gets an empty provider name.
		if(lastPosition == null && instance.contains("LAST_LATITUDE")){
			float latitude = instance.getFloat("LAST_LATITUDE", 0);
			float longitude = instance.getFloat("LAST_LONGITUDE", 0);
			float altitude = instance.getFloat("LAST_ALTITUDE", 0);
			lastPosition = new Location("");
			lastPosition.setLatitude(latitude);
			lastPosition.setLongitude(longitude);
			lastPosition.setAltitude(altitude);
		}
		return lastPosition;
	}

	public static void setLastPosition(Location location){
		// The location must be non-null. The cache keeps full double precision until the process
		// restarts, and only the stored copy is narrowed.
		lastPosition = location;
		Editor editor = instance.edit();
		// The values are narrowed to float, roughly 7 significant digits.
		editor.putFloat("LAST_LATITUDE", (float)location.getLatitude());
		editor.putFloat("LAST_LONGITUDE", (float) location.getLongitude());
		editor.putFloat("LAST_ALTITUDE", (float) location.getAltitude());
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_ME)));
		// GPSDataSevice receives the full-precision doubles, not the narrowed floats.
		GPSDataSevice.updateLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	/***
	 * Get the stored device password
	 * @return the password
     */
	public static String getDevicePassword(){
		return instance.getString("DEVICE_PASSWORD", null);
	}

	/***
	 * Store the device password
	 * @param password the password
     */
	public static void setDevicePassword(String password){
		Editor editor = instance.edit();
		editor.putString("DEVICE_PASSWORD", password);
		editor.commit();
	}

	/**
	 * Get the last timestamp checked
	 * @return value of the timestamp
	 */
	public static String getLastWatchSensorTimestamp() {
		// On a slave build with an active node, this reads that device's "S_" key; otherwise it
		// reads the global key.
		if(HMAplication.IS_SLAVE() && getExploreNode() != null){
			return getLastWatchSensorTimestamp(getExploreNode().getId());
		}else {
			return instance.getString("LAST_WATCH_SENSOR_TIMESTAMP", null);
		}
	}

	/**
	 * Set the last timestamp checked
	 * @param timestamp value of the timestamp
	 */
	public static void setLastWatchSensorTimestamp(String timestamp) {
		Editor editor = instance.edit();
		if (timestamp == null) {
			editor.remove("LAST_WATCH_SENSOR_TIMESTAMP");

		} else {
			editor.putString("LAST_WATCH_SENSOR_TIMESTAMP", timestamp);
		}
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_LAST_WATCH_SENSOR_TIMESTAMP)));
	}

	/**
	 * Get the last server timestamp checked
	 * @return value of the timestamp
	 */
	public static String getLastServerSensorTimestamp() {
		// On a slave build with an active node this always returns null, whatever is stored
		// globally.
		if(HMAplication.IS_SLAVE() && getExploreNode() != null){
			return null;
		}else {
			return instance.getString("LAST_SERVER_SENSOR_TIMESTAMP", null);
		}
	}

	/**
	 * Set the last server timestamp checked
	 * @param timestamp value of the timestamp
	 */
	public static void setLastServerSensorTimestamp(String timestamp) {
		Editor editor = instance.edit();
		if (timestamp == null) {
			editor.remove("LAST_SERVER_SENSOR_TIMESTAMP");

		} else {
			editor.putString("LAST_SERVER_SENSOR_TIMESTAMP", timestamp);
		}
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_LAST_SERVER_SENSOR_TIMESTAMP)));
	}

	/**
	 * Get the last timestamp checked
	 *
	 * @return value of the timestamp
	 */
	public static String getLastSurveyTimestamp() {
		// Same split as the sensor getter, using the device's "M_" key.
		if(HMAplication.IS_SLAVE() && getExploreNode() != null){
			return getLastSurveyTimestamp(getExploreNode().getId());
		}else {
			return instance.getString("LAST_SURVEY_TIMESTAMP", null);
		}
	}

	/**
	 * Set the last timestamp checked
	 *
	 * @param timestamp value of the timestamp
	 */
	public static void setLastSurveyTimestamp(String timestamp) {
		Editor editor = instance.edit();
		if (timestamp == null) {
			editor.remove("LAST_SURVEY_TIMESTAMP");

		} else {
			editor.putString("LAST_SURVEY_TIMESTAMP", timestamp);
		}
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_LAST_SURVEY_TIMESTAMP)));
	}

	/**
	 * Get the last server timestamp checked
	 *
	 * @return value of the timestamp
	 */
	public static String getLastSurveyServerTimestamp() {
		// Like getLastServerSensorTimestamp, this returns null for a slave build exploring a node.
		if(HMAplication.IS_SLAVE() && getExploreNode() != null){
			return null;
		}else {
			return instance.getString("LAST_SERVER_SURVEY_TIMESTAMP", null);
		}
	}

	/**
	 * Set the last server timestamp checked
	 *
	 * @param timestamp value of the timestamp
	 */
	public static void setLastSurveyServerTimestamp(String timestamp) {
		Editor editor = instance.edit();
		if (timestamp == null) {
			editor.remove("LAST_SERVER_SURVEY_TIMESTAMP");

		} else {
			editor.putString("LAST_SERVER_SURVEY_TIMESTAMP", timestamp);
		}
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_UPDATED_LAST_SERVER_SURVEY_TIMESTAMP)));
	}

	/**
	 * Show the watch config dialog
	 *
	 * @return boolean value
	 */
	public static Boolean showWatchConfigDialog() {
		return instance.getBoolean("SHOW_WATCH_CONFIG_DIALOG", true);
	}

	/**
	 * Set the value for the watch config dialog
	 *
	 * @param value boolean value
	 */
	public static void setShowWatchConfigDialog(Boolean value) {
		Editor editor = instance.edit();
		editor.putBoolean("SHOW_WATCH_CONFIG_DIALOG", value);
		editor.commit();
	}

	public static int getFriendRequests() {
		// The stored value, or 0 if absent, is read once and then served from memory.
		// setFriendRequests keeps the cache in step.
		if (friendRequests == -1)
			friendRequests = instance.getInt("FRIEND_REQUESTS", 0);

		return friendRequests;
	}

	public static void setFriendRequests(int value) {
		friendRequests = value;
		Editor editor = instance.edit();
		editor.putInt("FRIEND_REQUESTS", value);
		editor.commit();
	}

	public static Node getExploreNode(){
		return exploreNode;
	}

	public static void setPushToken(String token) {
		Editor editor = instance.edit();
		editor.putString("PUSH_TOKEN", token);
		editor.commit();
	}

	public static String getPushToken() {
		return instance.getString("PUSH_TOKEN", null);
	}

	public static Boolean showMyPlacesExplanation() {
		return instance.getBoolean("SHOW_MY_PLACES_EXPLANATION_DIALOG", true);
	}

	public static void setShowMyPlacesExplanation(Boolean value) {
		Editor editor = instance.edit();
		editor.putBoolean("SHOW_MY_PLACES_EXPLANATION_DIALOG", value);
		editor.commit();
	}

	public static Boolean showTreeExplanation() {
		return instance.getBoolean("SHOW_TREE_EXPLANATION_DIALOG", true);
	}

	public static void setShowTreeExplanation(Boolean value) {
		Editor editor = instance.edit();
		editor.putBoolean("SHOW_TREE_EXPLANATION_DIALOG", value);
		editor.commit();
	}

	public static Boolean showMeetingExplanation() {
		return instance.getBoolean("SHOW_MEETING_EXPLANATION_DIALOG", true);
	}

	public static void setShowMeetingExplanation(Boolean value) {
		Editor editor = instance.edit();
		editor.putBoolean("SHOW_MEETING_EXPLANATION_DIALOG", value);
		editor.commit();
	}

	public static int lastChatRoom() {
		return instance.getInt("LAST_CHAT_ROOM", -1);
	}

	public static String lastChatRoomName() {
		return instance.getString("LAST_CHAT_ROOM_NAME", null);
	}

	public static void setLastChatRoom(int room, String roomName) {
		Editor editor = instance.edit();
		// -1 is the "no room" value and matches the default of lastChatRoom.
		if (room == -1) {
			editor.remove("LAST_CHAT_ROOM");
			editor.remove("LAST_CHAT_ROOM_NAME");
		} else {
			editor.putInt("LAST_CHAT_ROOM", room);
			editor.putString("LAST_CHAT_ROOM_NAME", roomName);
		}
		editor.commit();
	}

	public static void updateDeviceWorkshopMode(String device, boolean value){
		Editor editor = instance.edit();
		// A null device selects the app-wide default flag. getDeviceWorkshopMode does not fall
		// back from a device key to that default; a missing device key reads as false.
		if(device == null)
			editor.putBoolean("DEFAULT_WORKSHOP_MODE", value);
		else
			editor.putBoolean("D_"+device+"_WORKSHOP_MODE", value);
		editor.commit();

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(mContext.getString(R.string.BROADCAST_WORKSHOP_UPDATED)));
	}

	public static boolean getDeviceWorkshopMode(String device){
		if(device == null)
			return instance.getBoolean("DEFAULT_WORKSHOP_MODE", false);
		else
			return instance.getBoolean("D_"+device+"_WORKSHOP_MODE", false);
	}
}
