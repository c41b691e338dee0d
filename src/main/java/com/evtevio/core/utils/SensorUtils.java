/*
 * Names the sensor measurement types as strings and reduces a set of activity readings to one
 * small scale value. getOldActivityScaleValue filters readings with isActivity, ranks them and
 * maps the winning type to a number. activitybyKey turns numeric keys into the activity type
 * names.
 */
package com.evtevio.core.utils;

import com.evtevio.core.api.models.SensorItemMeasurementModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SensorUtils {
	public static final String HEART_RATE = "Heartrate";
	public static final String HEART_RATE_CLEAN = "HeartrateClean";
	public static final String LIGHT = "Light";
	public static final String STEP = "Step";
	public static final String VMC = "VMC";
	public static final String ACCELEROMETERX = "AccelerometerX";
	public static final String ACCELEROMETERY = "AccelerometerY";
	public static final String ACCELEROMETERZ = "AccelerometerZ";
	public static final String ACCELEROMETERMAGX = "AccelerometerMagX";
	public static final String ACCELEROMETERMAGY = "AccelerometerMagY";
	public static final String ACCELEROMETERMAGZ = "AccelerometerMagZ";
	public static final String ActivityUnspecific = "ActivityUnspecific";
	public static final String ActivityOnFoot = "ActivityOnFoot";
	public static final String ActivityInCar = "ActivityInCar";
	public static final String ActivityOnBicycle = "ActivityOnBicycle";
	public static final String ActivityStill = "ActivityStill";
	public static final String ActivityWalking = "ActivityWalking";
	public static final String ActivityRunning = "ActivityRunning";
	public static final String MICROPHONE = "Microphone";
	public static final String LOCATION_LAT = "LocationLat";
	public static final String LOCATION_LON = "LocationLon";
	public static final String LOCATION_ALT = "LocationAlt";

	public static final double MeterPerSqaureSecondToMilliGForce = 101.93679918451;

	/**
	 * Exact, case-sensitive match against the seven activity names; the type must not be null.
	 */
	public static boolean isActivity(String type) {
		return type.compareTo(ActivityInCar) == 0 || type.compareTo(ActivityOnBicycle) == 0 || type.compareTo(ActivityOnFoot) == 0 || type.compareTo(ActivityStill) == 0 || type.compareTo(ActivityUnspecific) == 0 || type.compareTo(ActivityWalking) == 0 || type.compareTo(ActivityRunning) == 0;
	}

	/**
	 * Only activity readings are ranked, highest Average first. With no activity readings the
	 * result is 2.
	 */
	public static int getOldActivityScaleValue(List<SensorItemMeasurementModel> list)
	{
		// Example: Still (Average 0.7), OnFoot (0.9) and Walking (0.2) sort to OnFoot, Still,
		// Walking. OnFoot is then dropped, and if Walking has the higher Magnitude it wins and the
		// result is 3.
		ArrayList<SensorItemMeasurementModel> activities = new ArrayList<SensorItemMeasurementModel>();

		for (int index  = 0; index < list.size(); index++){
			if (SensorUtils.isActivity(list.get(index).Type)) {
				activities.add(list.get(index));
			}
		}

		// Collections.sort is stable, so readings with equal Average keep their input order.
		Collections.sort(activities, new Comparator<SensorItemMeasurementModel>() {
			@Override
			public int compare(SensorItemMeasurementModel o1, SensorItemMeasurementModel o2) {

				if (o1.Average > o2.Average) {
					return -1;
				} else if (o1.Average < o2.Average) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		// Must come before the get(0) calls below, which need at least one activity.
		if (activities.size() == 0) {
			return 2;
		}

		// When ActivityOnFoot ranks first and other activities follow, it is dropped and the
		// remaining activities are ranked again by Magnitude, highest first. This lets a walking or
		// running reading decide instead.
		if (activities.get(0).Type.compareTo(ActivityOnFoot) == 0 && activities.size() > 1) {
			// Only the first entry is removed; a second OnFoot reading, if any, stays and can
			// still rank first.
			activities.remove(0);
			Collections.sort(activities, new Comparator<SensorItemMeasurementModel>() {
				@Override
				public int compare(SensorItemMeasurementModel o1, SensorItemMeasurementModel o2) {

					if (o1.Magnitude > o2.Magnitude) {
						return -1;
					} else if (o1.Magnitude < o2.Magnitude) {
						return 1;
					} else {
						return 0;
					}
				}
			});
		}

		// Walking gives 3, Running 4 and Still 1; InCar, OnBicycle, Unspecific and a remaining
		// OnFoot give 2.
		if (activities.get(0).Type.compareTo(ActivityWalking) == 0) {
			return 3;
		}
		else if (activities.get(0).Type.compareTo(ActivityRunning) == 0) {
			return 4;
		}
		else if (activities.get(0).Type.compareTo(ActivityStill) == 0) {
			return 1;
		}
		else {
			return 2;
		}
	}

	/**
	 * Keys 0, 1, 2, 3, 7 and 8 map to activity names; every other key, 4 to 6 included, gives
	 * ActivityUnspecific.
	 */
	public static String activitybyKey(int key)
	{
		switch (key){
			case 0:
			{
				return ActivityInCar;
			}
			case 1:
			{
				return ActivityOnBicycle;
			}

			case 2:
			{
				return  ActivityOnFoot;
			}

			case 3:
			{
				return  ActivityStill;
			}

			case 7:
			{
				return  ActivityWalking;
			}

			case 8:
			{
				return  ActivityRunning;
			}

		}

		return ActivityUnspecific;

	}
}
