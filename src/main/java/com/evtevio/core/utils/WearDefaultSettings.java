/*
 * Fixed default values for survey scheduling and for the automatic start and end hours.
 */
package com.evtevio.core.utils;

public class WearDefaultSettings {

    public static final int SURVEY_SCHEDULE_TIME = 30;
    public static final int AUTO_START_HOUR = 9;
    public static final int AUTO_END_HOUR = 22;
}
