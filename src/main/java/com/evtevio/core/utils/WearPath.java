package com.evtevio.core.utils;

/**
 * The phone and the watch must use the same path strings. If a path is changed on one side only,
 * that exchange stops matching.
 */
public class WearPath {

    /**
     * A data connection asset name to exchange sensor data between phone and android watch.
     */
    public static final String ASSET_SENSOR_MEASUREMENT = "/sensorMeasurements";

    /**
     * A data connection asset name to exchange survey answer data between phone and android watch.
     */
    public static final String ASSET_SURVEY_ANSWERS = "/surveyAnswers";

    /**
     * A data connection asset name to retrieve the users information from phone.
     */
    public static final String ASSET_USER_INFO = "/user_info";

    /**
     * A data connection asset name to create and retrieve the watch settings.
     */
    public static final String ASSET_WEAR_SETTINGS = "/wear_settings";

    /**
     * A data connection path used to send the current date to watch.
     */
    public static final String DATE_MESSAGE = "/dateMessage";

    /**
     * A data asset path to retrieve dynamic questions.
     */
    public static final String ASSET_QUESTION = "/gquestion";

    /**
     * A data asset path to retrieve friends data.
     */
    public static final String ASSET_FRIENDS = "/friends";

    /**
     * A data asset path to retrieve workshop mode settings.
     */
    public static final String ASSET_WORKSHOP_MODE = "/workshopmode";

    /**
     * A data asset path to retrieve prediction model.
     */
    public static final String ASSET_PREDICTION = "/prediction";

    /**
     * A data asset path to retrieve location.
     */
    public static final String ASSET_LOCATION = "/location";

}
