package com.evtevio.happimeter.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.ixtevan.reflectiondatabase.ReflectionDatabaseManager;
import br.ixtevan.reflectiondatabase.queries.Delete;

import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.api.models.MedalModel;
import com.evtevio.core.api.models.MoodAnswersModel;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.models.MoodWeatherModel;
import com.evtevio.core.api.models.SensorItemMeasurementModel;
import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.api.models.StatisticActivityLogModel;
import com.evtevio.core.api.models.StatisticPleasanceByDayModel;
import com.evtevio.core.api.models.StatisticTopActivityModel;
import com.evtevio.core.api.models.SurveyItemMeasurementModel;
import com.evtevio.core.api.models.SurveyMeasurementModel;
import com.evtevio.core.api.models.TreeBranchModel;
import com.evtevio.core.api.models.TreeNodeModel;
import com.evtevio.core.models.SurveyAnswerModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.happimeter.models.LocationModel;

/**
 * Class : DatabaseUtils
 * <p>
 * Description : Manage database versions and helper methods
 */
public class DatabaseUtils extends SQLiteOpenHelper {

    /*
     * Attributes
     */
    private static final int SCHEMA_VERSION = 23;
    /**
     * File name of the database; a different name opens a separate, empty database rather than
     * upgrading this one.
     */
    private static final String DB_NAME = "HAPPIMETER_DB";

    /*
     * Constructor
     */
    private DatabaseUtils(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
        super(context, name, factory, version);
    }

    /*
     * Public methods
     */

    /**
     * Method that create the reflection database
     *
     * @param context to start
     * @return the instance of the database
     */
    public static DatabaseUtils createBase(Context context) {
        // Uses the application context so the helper does not keep an Activity alive. A null
        // factory gives the default cursors.
        return new DatabaseUtils(context.getApplicationContext(), DB_NAME, null, SCHEMA_VERSION);
    }

    /*
     * SQliteOpenHelper methods
     */

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install builds the current schema directly. Only the steps that add tables run
        // here. The drop-and-recreate steps exist to bring tables from an older install up to the
        // current model classes, so they are not needed. A table added by a new step must also be
        // created in this method.
        dbV1(db);
        dbV2(db);
        dbV3(db);
        dbV4(db);
        // dbV15 also drops and recreates the survey tables that dbV3 has just made. Here they are
        // still empty, so nothing is lost. It is called for the ActivityModel table it adds.
        dbV15(db);
        dbV16(db);
        dbV17(db);
        dbV19(db);
    }

    /**
     * SQLiteOpenHelper calls this when SCHEMA_VERSION is above the stored version. A new dbVn step
     * needs SCHEMA_VERSION raised to n and its own branch here. Steps run cumulatively in
     * ascending order: a database stored at version 16 runs dbV17 through dbV23. There is no step
     * for version 5, so a version 4 database goes straight to dbV6. Each step builds on the schema
     * left by the ones before it, so existing steps must not be reordered.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            dbV2(db);
        }
        if (oldVersion < 3) {
            dbV3(db);
        }
        if (oldVersion < 4) {
            dbV4(db);
        }
        if (oldVersion < 6) {
            dbV6(db);
        }
        if (oldVersion < 7) {
            dbV7(db);
        }
        if (oldVersion < 8) {
            dbV8(db);
        }
        if (oldVersion < 9) {
            dbV9(db);
        }
        if (oldVersion < 10) {
            dbV10(db);
        }
        if (oldVersion < 11) {
            dbV11(db);
        }

        if (oldVersion < 12) {
            dbV12(db);
        }

        if (oldVersion < 13) {
            dbV13(db);
        }

        if (oldVersion < 14) {
            dbV14(db);
        }

        if (oldVersion < 15) {
            dbV15(db);
        }

        if (oldVersion < 16) {
            dbV16(db);
        }

        if (oldVersion < 17) {
            dbV17(db);
        }

        if (oldVersion < 18) {
            dbV18(db);
        }

        if (oldVersion < 19) {
            dbV19(db);
        }

        if (oldVersion < 20) {
            dbV20(db);
        }

        if (oldVersion < 21) {
            dbV21(db);
        }

        if (oldVersion < 22) {
            dbV22(db);
        }

        if (oldVersion < 23) {
            dbV23(db);
        }

    }

    /*
     * Private methods
     */

    /**
     * Method that create the database version 1
     *
     * @param db the local database
     */
    private void dbV1(SQLiteDatabase db) {
        // The columns come from the model class passed in. A table therefore matches that class's
        // fields as they are now, not as they were when this step was written.
        ReflectionDatabaseManager.createTable(MoodModel.class, db);
        ReflectionDatabaseManager.createTable(MoodAnswersModel.class, db);
        ReflectionDatabaseManager.createTable(MoodWeatherModel.class, db);
    }

    /**
     * Method that create the database version 2
     *
     * @param db the local database
     */
    private void dbV2(SQLiteDatabase db) {
        ReflectionDatabaseManager.createTable(LocationModel.class, db);
    }

    /**
     * Method that create the database version 3
     *
     * @param db the local database
     */
    private void dbV3(SQLiteDatabase db) {
        ReflectionDatabaseManager.createTable(GenericQuestionModel.class, db);
        ReflectionDatabaseManager.createTable(SurveyModel.class, db);
        ReflectionDatabaseManager.createTable(SurveyAnswerModel.class, db);
    }

    /**
     * Method that create the database version 4
     *
     * @param db the local database
     */
    private void dbV4(SQLiteDatabase db) {
        ReflectionDatabaseManager.createTable(SurveyMeasurementModel.class, db);
        ReflectionDatabaseManager.createTable(SurveyItemMeasurementModel.class, db);
        ReflectionDatabaseManager.createTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.createTable(SensorItemMeasurementModel.class, db);
    }

    /**
     * Method that update the database version 6
     *
     * @param db the local database
     */
    private void dbV6(SQLiteDatabase db) {
        // Dropping before recreating discards every stored row of these tables. The recreated
        // tables pick up the current model fields. Later steps use the same pattern, with the same
        // loss of rows.
        ReflectionDatabaseManager.dropTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.dropTable(SensorItemMeasurementModel.class, db);

        // Recreated after both drops, in the same order as dbV4 first created them.
        ReflectionDatabaseManager.createTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.createTable(SensorItemMeasurementModel.class, db);
    }

    /**
     * Method that update the database version 7
     *
     * @param db the local database
     */
    private void dbV7(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(SurveyModel.class, db);
        ReflectionDatabaseManager.dropTable(SurveyAnswerModel.class, db);

        ReflectionDatabaseManager.createTable(SurveyModel.class, db);
        ReflectionDatabaseManager.createTable(SurveyAnswerModel.class, db);
    }

    /**
     * Method that update the database version 8
     *
     * @param db the local database
     */
    private void dbV8(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(SurveyAnswerModel.class, db);

        ReflectionDatabaseManager.createTable(SurveyAnswerModel.class, db);
    }

    /**
     * Method that update the database version 9
     *
     * @param db the local database
     */
    private void dbV9(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(GenericQuestionModel.class, db);

        ReflectionDatabaseManager.createTable(GenericQuestionModel.class, db);
    }

    /**
     * Method that update the database version 10
     *
     * @param db the local database
     */
    private void dbV10(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(SurveyModel.class, db);
        ReflectionDatabaseManager.dropTable(SurveyAnswerModel.class, db);

        ReflectionDatabaseManager.createTable(SurveyModel.class, db);
        ReflectionDatabaseManager.createTable(SurveyAnswerModel.class, db);

        ReflectionDatabaseManager.dropTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.dropTable(SensorItemMeasurementModel.class, db);

        ReflectionDatabaseManager.createTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.createTable(SensorItemMeasurementModel.class, db);
    }

    /**
     * Method that update the database version 11
     *
     * @param db the local database
     */
    private void dbV11(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.dropTable(SensorItemMeasurementModel.class, db);

        ReflectionDatabaseManager.createTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.createTable(SensorItemMeasurementModel.class, db);
    }

    /**
     * Method that update the database version 12
     *
     * @param db the local database
     */
    private void dbV12(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(SurveyModel.class, db);
        ReflectionDatabaseManager.dropTable(SurveyAnswerModel.class, db);

        ReflectionDatabaseManager.createTable(SurveyModel.class, db);
        ReflectionDatabaseManager.createTable(SurveyAnswerModel.class, db);
    }

    /**
     * Method that update the database version 13
     *
     * @param db the local database
     */
    private void dbV13(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.dropTable(SensorItemMeasurementModel.class, db);

        ReflectionDatabaseManager.createTable(SensorMeasurementModel.class, db);
        ReflectionDatabaseManager.createTable(SensorItemMeasurementModel.class, db);
    }

    /**
     * Method that update the database version 14
     *
     * @param db the local database
     */
    private void dbV14(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(SurveyModel.class, db);
        ReflectionDatabaseManager.dropTable(SurveyAnswerModel.class, db);

        ReflectionDatabaseManager.createTable(SurveyModel.class, db);
        ReflectionDatabaseManager.createTable(SurveyAnswerModel.class, db);
    }

    /**
     * Method that update the database version 15
     *
     * @param db the local database
     */
    private void dbV15(SQLiteDatabase db) {
        // ActivityModel is only created, not dropped, because it exists neither before this
        // version nor on a fresh install before this call.
        ReflectionDatabaseManager.createTable(ActivityModel.class, db);

        ReflectionDatabaseManager.dropTable(SurveyModel.class, db);
        ReflectionDatabaseManager.dropTable(SurveyAnswerModel.class, db);

        ReflectionDatabaseManager.createTable(SurveyModel.class, db);
        ReflectionDatabaseManager.createTable(SurveyAnswerModel.class, db);
    }

    /**
     * Method that update the database version 16
     *
     * @param db the local database
     */
    private void dbV16(SQLiteDatabase db) {
        ReflectionDatabaseManager.createTable(MedalModel.class, db);
    }

    /**
     * Method that update the database version 17
     *
     * @param db the local database
     */
    private void dbV17(SQLiteDatabase db) {
        ReflectionDatabaseManager.createTable(TreeNodeModel.class, db);
        ReflectionDatabaseManager.createTable(TreeBranchModel.class, db);
    }

    /**
     * Method that update the database version 18
     *
     * @param db the local database
     */
    private void dbV18(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(GenericQuestionModel.class, db);
        ReflectionDatabaseManager.createTable(GenericQuestionModel.class, db);
    }

    /**
     * Method that update the database version 19
     *
     * @param db the local database
     */
    private void dbV19(SQLiteDatabase db) {
        ReflectionDatabaseManager.createTable(StatisticActivityLogModel.class, db);
        ReflectionDatabaseManager.createTable(StatisticPleasanceByDayModel.class, db);
        ReflectionDatabaseManager.createTable(StatisticTopActivityModel.class, db);
    }

    /**
     * Method that update the database version 20
     *
     * @param db the local database
     */
    private void dbV20(SQLiteDatabase db) {
        // Each table is dropped and recreated right away, so both the activity list and its
        // statistics log start empty after upgrading.
        ReflectionDatabaseManager.dropTable(ActivityModel.class, db);
        ReflectionDatabaseManager.createTable(ActivityModel.class, db);

        ReflectionDatabaseManager.dropTable(StatisticActivityLogModel.class, db);
        ReflectionDatabaseManager.createTable(StatisticActivityLogModel.class, db);
    }

    /**
     * Method that update the database version 21
     *
     * @param db the local database
     */
    private void dbV21(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(MoodModel.class, db);
        ReflectionDatabaseManager.dropTable(MoodAnswersModel.class, db);
        ReflectionDatabaseManager.dropTable(MoodWeatherModel.class, db);

        ReflectionDatabaseManager.createTable(MoodModel.class, db);
        ReflectionDatabaseManager.createTable(MoodAnswersModel.class, db);
        ReflectionDatabaseManager.createTable(MoodWeatherModel.class, db);
    }

    /**
     * Method that update the database version 22
     *
     * @param db the local database
     */
    private void dbV22(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(MoodModel.class, db);
        ReflectionDatabaseManager.dropTable(MoodAnswersModel.class, db);
        ReflectionDatabaseManager.dropTable(MoodWeatherModel.class, db);

        ReflectionDatabaseManager.createTable(MoodModel.class, db);
        ReflectionDatabaseManager.createTable(MoodAnswersModel.class, db);
        ReflectionDatabaseManager.createTable(MoodWeatherModel.class, db);
    }

    /**
     * Method that update the database version 23
     *
     * @param db the local database
     */
    private void dbV23(SQLiteDatabase db) {
        ReflectionDatabaseManager.dropTable(MoodModel.class, db);
        ReflectionDatabaseManager.dropTable(MoodAnswersModel.class, db);
        ReflectionDatabaseManager.dropTable(MoodWeatherModel.class, db);

        ReflectionDatabaseManager.createTable(MoodModel.class, db);
        ReflectionDatabaseManager.createTable(MoodAnswersModel.class, db);
        ReflectionDatabaseManager.createTable(MoodWeatherModel.class, db);
    }

    /*
     * Class Methods
     */

    /**
     * Method that deletes all rows of the local database tables
     */
    public static void clear() {
        // Empties every table that the version steps create, but keeps the tables themselves. A
        // table added by a new step needs its own line here, or its rows survive a clear. Each
        // delete is started with executeAsync and a null argument, and this method does not wait
        // for any of them or report a result.
        Delete.from(MoodModel.class).executeAsync(null);
        Delete.from(MoodAnswersModel.class).executeAsync(null);
        Delete.from(MoodWeatherModel.class).executeAsync(null);
        Delete.from(LocationModel.class).executeAsync(null);
        Delete.from(GenericQuestionModel.class).executeAsync(null);
        Delete.from(SurveyModel.class).executeAsync(null);
        Delete.from(SurveyAnswerModel.class).executeAsync(null);
        Delete.from(SurveyMeasurementModel.class).executeAsync(null);
        Delete.from(SurveyItemMeasurementModel.class).executeAsync(null);
        Delete.from(SensorMeasurementModel.class).executeAsync(null);
        Delete.from(SensorItemMeasurementModel.class).executeAsync(null);
        Delete.from(ActivityModel.class).executeAsync(null);
        Delete.from(MedalModel.class).executeAsync(null);
        Delete.from(TreeNodeModel.class).executeAsync(null);
        Delete.from(TreeBranchModel.class).executeAsync(null);
        Delete.from(StatisticActivityLogModel.class).executeAsync(null);
        Delete.from(StatisticPleasanceByDayModel.class).executeAsync(null);
        Delete.from(StatisticTopActivityModel.class).executeAsync(null);
    }
}
