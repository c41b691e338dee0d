/*
 * Loads a user's moods for a chosen date range and serves them grouped by day. Picking a range in
 * the date picker calls didApplyForDateRange, which fetches moods from the server when online or
 * from the local database otherwise. Either result goes through updateMoodsMap, which rebuilds the
 * day-keyed map. A SET_DATE_SHOWING message then looks up one day in that map and sends its moods
 * to handlers.
 */
package com.evtevio.happimeter.controllers;

import android.content.Context;

import br.ixtevan.reflectiondatabase.exception.ColumnNotFoundException;
import br.ixtevan.reflectiondatabase.helpers.DaoHelper;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import com.evtevio.core.api.callbacks.MoodsCallback;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.services.MoodServices;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.dialogs.HMDatePickerDialog;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class TimeLineController extends Controller implements HMDatePickerDialog.HMDatePickerDialogListener {

	public static final int SHOW_DATE_PICKER = 1;
	public static final int MESSAGE_DAY_RANGE_CHANGED = 2;
	public static final int MESSAGE_LOADING_DATA_START = 3;
	public static final int MESSAGE_LOADING_DATA_END_SUCCESS = 4;
	public static final int MESSAGE_LOADING_DATA_END_FAILURE = 5;
	public static final int SET_DATE_SHOWING = 6;
	public static final int MESSAGE_DAY_SHOWING_CHANGED = 7;
	public static final int MESSAGE_MOODS_DATA_CHANGED = 8;

	private HMDatePickerDialog datePickerDialog;
	private boolean loadingFriends;
	private long dayShowing;
	/**
	 * Maps a day timestamp from MoodModelUtils.getDayTimestamp to the moods of that day. It holds
	 * only the most recently loaded range.
	 */
	private HashMap<Long, ArrayList<MoodModel>> moodsMap = new HashMap<Long, ArrayList<MoodModel>>();

	public TimeLineController(Context context) {
		super(context);

		datePickerDialog = new HMDatePickerDialog(mContext);
		datePickerDialog.listener = this;
	}

	@Override
	public boolean handleMessage(int message, Object data) {
		switch (message) {
			case SET_DATE_SHOWING: {
				// The Long must equal a key produced by getDayTimestamp. Any other value finds no
				// entry, and the event then carries null.
				dayShowing = (Long) data;
				ArrayList<MoodModel> moods = moodsForDay(dayShowing);
				notifyHandlers(MESSAGE_DAY_SHOWING_CHANGED, moods);
			}
				return true;
			case SHOW_DATE_PICKER:
				datePickerDialog.show();
				return true;
			default:
				break;
		}

		return false;
	}

	public ArrayList<MoodModel> moodsForDay(long ts) {
		// HashMap.get returns null, not an empty list, for a day with no moods.
		return moodsMap.get(ts);
	}

	// HMDatePickerDialogListener
	@Override
	public void didApplyForDateRange(Calendar initDate, Calendar endDate) {
		loadDataForDateRange(initDate, endDate);
		// Sent right after the load starts, before data arrives, with the range as chosen.
		notifyHandlers(MESSAGE_DAY_RANGE_CHANGED, new Calendar[] { initDate, endDate });
	}

	private void loadDataForDateRange(Calendar initDate, final Calendar endDate) {
		notifyHandlers(MESSAGE_LOADING_DATA_START, null);

		if (NetworkUtils.isOnline(mContext)) {
			notifyHandlers(R.id.OK_NETWORK, null);
			MoodServices.getMoodTimeFrame(mContext, initDate, endDate, new MoodsCallback() {

				@Override
				public void onSuccess(ArrayList<MoodModel> moodArray) {
					updateMoodsMap(moodArray);
					notifyHandlers(MESSAGE_LOADING_DATA_END_SUCCESS, null);
				}

				@Override
				public void onFailure(int status, String err) {
					notifyHandlers(MESSAGE_LOADING_DATA_END_FAILURE, err);
				}
			});
		} else {
			notifyHandlers(R.id.NO_NETWORK, null);

			try {
				// A copy of the upper bound moves one day later so moods on the end day still pass
				// LESS_EQUAL; the caller's Calendar keeps the end chosen.
				Calendar queryEnd = (Calendar) endDate.clone();
				queryEnd.add(Calendar.DAY_OF_MONTH, 1);
				Select.from(MoodModel.class)
						.where("userId", PreferenceData.getMe().id, WHERE_COMPARATION.EQUAL)
						.where("timestamp", DaoHelper.dateToString(initDate.getTime()), WHERE_COMPARATION.MORE_EQUAL)
						.where("timestamp", DaoHelper.dateToString(queryEnd.getTime()), WHERE_COMPARATION.LESS_EQUAL)
						.executeAsync(new AsyncQueryCallback<MoodModel>() {

							@Override
							public void onBack(List<MoodModel> moodArray) {
								updateMoodsMap(moodArray);
								notifyHandlers(MESSAGE_LOADING_DATA_END_SUCCESS, null);
							}
						});
			} catch (ColumnNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private void updateMoodsMap(List<MoodModel> moods) {
		// Clearing first drops the days of the previous range, so a day outside the new range
		// reads as null.
		moodsMap.clear();

		if (moods != null) {
			for (int i = 0; i < moods.size(); i++) {
				MoodModel mood = moods.get(i);
				// Example: two moods on the same day at 09:00 and 18:00 share one day key, so the
				// first creates the list and the second is appended to it.
				ArrayList<MoodModel> moodDay = moodsMap.get(MoodModelUtils.getDayTimestamp(mood));
				if (moodDay == null) {
					moodDay = new ArrayList<MoodModel>();
					moodsMap.put(MoodModelUtils.getDayTimestamp(mood), moodDay);
				}
				moodDay.add(mood);
			}
		}

		// Handlers receive the controller's own map, which the next load clears and refills in
		// place.
		notifyHandlers(MESSAGE_MOODS_DATA_CHANGED, moodsMap);
	}
}
