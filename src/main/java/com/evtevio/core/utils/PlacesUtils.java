/*
 * Reverse-geocodes a Location into a readable place name over HTTP and reports the outcome through
 * PlacesUtilsCallback. findPlaceWithLocation checks connectivity, builds a geocode JSON request
 * against GEOCODE_URL and sends it on a shared asynchronous client. The handler turns the first
 * result into a "locality, region - country" string. When offline, on HTTP errors and on parse
 * errors, the callback gets the NO_LOCATION string instead.
 */
package com.evtevio.core.utils;

import android.content.Context;
import android.location.Location;

import com.evtevio.core.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesUtils {

	/**
	 * didUpdateLocation receives the Location that was passed in, together with the built name.
	 */
	public interface PlacesUtilsCallback {
		void didUpdateLocation(Location loc, String name);
		void didFailUpdatingLocation(String errorMessage);
	}

	// The system property hm.geocode_url points the geocoding at another service.
	private static final String GEOCODE_URL = System.getProperty("hm.geocode_url", "https://maps.googleapis.com/");

	private static AsyncHttpClient client;

	/**
	 * Created on first use and shared by every request; the timeout is 20000 ms.
	 */
	private static AsyncHttpClient getClient() {

		if(client == null) {
			client = new AsyncHttpClient();
			client.setTimeout(20000);
		}

		return client;
	}

	public static void findPlaceWithLocation(final Context context, final Location loc, final PlacesUtilsCallback callback) {

		// Checked before any request, so the offline case fails at once, synchronously, through
		// the same callback.
		if(!NetworkUtils.isOnline(context)){

			callback.didFailUpdatingLocation(context.getString(R.string.NO_LOCATION));
			return;
		}

		String latlngString = "latlng=" + loc.getLatitude() + "," + loc.getLongitude();
		String lang =  "&language="+ Locale.getDefault().getDisplayLanguage();
		String key =  "&key="+ context.getString(R.string.GOOGLE_API_KEY);
		// GEOCODE_URL is joined directly to the path, so a replacement base must end with a slash.
		String url = GEOCODE_URL + "maps/api/geocode/json?" +
				latlngString + lang + key;

		getClient().get(context, url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {

					JSONArray results = response.getJSONArray("results");

					// Only the first result is used. getAddressString and the JSON reads may
					// throw, and the catch turns that into a failure callback.
					if(results != null && results.length() > 0) {
						String addressString = getAddressString(results.getJSONObject(0));

						callback.didUpdateLocation(loc, addressString);
					}

				} catch (Exception e) {
					e.printStackTrace();
					callback.didFailUpdatingLocation(context.getString(R.string.NO_LOCATION));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				callback.didFailUpdatingLocation(context.getString(R.string.NO_LOCATION));
			}

			// An error answer whose body is not a JSON object arrives here.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callback.didFailUpdatingLocation(context.getString(R.string.NO_LOCATION));
			}
		});
	}

	/**
	 * Builds the name from up to three components. Example: locality long_name "Springfield",
	 * administrative_area_level_1 short_name "IL" and country long_name "United States" give
	 * "Springfield, IL - United States". Without a locality, administrative_area_level_2 takes its
	 * place.
	 */
	private static String getAddressString(JSONObject obj) throws JSONException {

		StringBuilder s = new StringBuilder();
		JSONArray addressComponents = obj.getJSONArray("address_components");
		JSONObject data = findJSONinAddressWithType(addressComponents, "locality");
		if (data != null) {
			s.append(data.getString("long_name"));
			s.append(", ");
		}
		// Fall back to "administrative_area_level_2"
		else {
			data = findJSONinAddressWithType(addressComponents, "administrative_area_level_2");
			if (data != null) {
				s.append(data.getString("long_name"));
				s.append(",");
			}
		}

		data = findJSONinAddressWithType(addressComponents, "administrative_area_level_1");
		if (data != null) {
			s.append(data.getString("short_name"));
			s.append(" - ");
		}

		data = findJSONinAddressWithType(addressComponents, "country");
		if (data != null) {
			s.append(data.getString("long_name"));
		}

		return s.toString();
	}

	/**
	 * Returns the first component whose types array holds the exact string. A component lacking
	 * "types" throws JSONException, which ends the whole parse.
	 */
	private static JSONObject findJSONinAddressWithType(JSONArray results, String type) throws JSONException {

		for (int i = 0; i < results.length(); i ++) {
			JSONObject item = results.getJSONObject(i);
			JSONArray types = item.getJSONArray("types");
			if (types != null) {
				for (int j = 0; j < types.length(); j++) {
					if (types.getString(j).compareTo(type) == 0) {
						return item;
					}
				}
			}
		}
		return null;
	}
}
