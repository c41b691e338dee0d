/*
 * Checks how getOldActivityScaleValue turns a list of activity readings into a scale value. Still
 * beating walking gives 1, on foot together with a running reading gives 4, and on foot alone
 * gives 2.
 */
package com.evtevio.core.utils;

import com.evtevio.core.api.models.SensorItemMeasurementModel;
import com.evtevio.happimeter.AppTestCase;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class SensorUtilsTest extends AppTestCase {

    @Test
    public void takesTheActivityOfTheHighestReading() {
        // still for most of the time
        assertEquals(1, SensorUtils.getOldActivityScaleValue(Arrays.asList(
                reading(SensorUtils.ActivityWalking, 0.2, 1), reading(SensorUtils.ActivityStill, 0.8, 1))));
        // on foot, running the most
        assertEquals(4, SensorUtils.getOldActivityScaleValue(Arrays.asList(
                reading(SensorUtils.ActivityOnFoot, 0.9, 1), reading(SensorUtils.ActivityWalking, 0.1, 1),
                reading(SensorUtils.ActivityRunning, 0.05, 5))));
        // on foot alone
        assertEquals(2, SensorUtils.getOldActivityScaleValue(Arrays.asList(reading(SensorUtils.ActivityOnFoot, 0.9, 1))));
    }

    /**
     * Builds a reading with count 10 and the given average and magnitude; every other field is
     * zero except the last, which is 1.0.
     */
    private static SensorItemMeasurementModel reading(String type, double average, double magnitude) {
        return SensorItemMeasurementModel.build(type, 10, average, 0.0, magnitude, 0.0, 0.0, 0.0, 0.0, 1.0);
    }
}
