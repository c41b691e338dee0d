package com.evtevio.happimeter.utils;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.MoodAnswersModel;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.models.MoodWeatherModel;
import com.evtevio.core.models.SurveyAnswerModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.services.SendSurveyDataService;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import br.ixtevan.reflectiondatabase.ReflectionDatabaseManager;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SurveyUtilsTest extends AppTestCase {

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> tables = new TreeSet<>();
        // sqlite_master lists every table in the file, so the set can hold tables beyond the
        // models'.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (cursor.moveToNext()) tables.add(cursor.getString(0));
        }
        return tables;
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = new TreeSet<>();
        // table_info gives one row per column, with the column name at index 1. The table name is
        // double-quoted as an identifier, and a missing table yields no rows and so an empty set.
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            while (cursor.moveToNext()) columns.add(cursor.getString(1));
        }
        return columns;
    }

    @Test
    public void buildsTheSchemaOfEveryStoredModel() {
        SQLiteDatabase db = ReflectionDatabaseManager.getDatabase();
        Set<String> tables = tables(db);
        // 23 is the version a fresh database has; both upgrade tests expect the same number after
        // upgrading.
        assertEquals(23, db.getVersion());
        // Only membership is checked, so extra tables do not fail this test.
        for (String model : new String[]{"MoodModel", "LocationModel", "SurveyModel", "SurveyAnswerModel",
                "SensorMeasurementModel", "ActivityModel", "MedalModel", "TreeNodeModel", "StatisticTopActivityModel"}) {
            assertTrue(model + " in " + tables, tables.contains(model));
        }
    }

    @Test
    public void upgradesAFirstVersionDatabaseToTheSameSchema() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase fresh = ReflectionDatabaseManager.getDatabase();
        Set<String> freshTables = tables(fresh);
        // The fresh schema is captured first, and the database is closed so that its file can be
        // deleted and replaced below.
        fresh.close();

        // An install of version 1: the mood tables only.
        app.deleteDatabase("HAPPIMETER_DB");
        SQLiteDatabase old = app.openOrCreateDatabase("HAPPIMETER_DB", Context.MODE_PRIVATE, null);
        // Each table is built from its model class with the library's own createTable, directly on
        // the replacement file.
        ReflectionDatabaseManager.createTable(MoodModel.class, old);
        ReflectionDatabaseManager.createTable(MoodAnswersModel.class, old);
        ReflectionDatabaseManager.createTable(MoodWeatherModel.class, old);
        // Version 1 is stored so that the next initialisation has to upgrade from it.
        old.setVersion(1);
        old.close();

        // Re-initialising opens the replaced file, which must bring it from version 1 to 23.
        ReflectionDatabaseManager.initDataBase(DatabaseUtils.createBase(app));
        SQLiteDatabase upgraded = ReflectionDatabaseManager.getDatabase();
        assertEquals(23, upgraded.getVersion());
        // The sets must be equal, so the upgrade must add each table a fresh install has and no
        // other.
        assertEquals(freshTables, tables(upgraded));
    }

    @Test
    public void upgradesTheMoodTablesOfAnOlderInstallToTheirModels() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase fresh = ReflectionDatabaseManager.getDatabase();
        Set<String> freshColumns = columns(fresh, "MoodModel");
        fresh.close();

        // An install of version 20, whose mood table lacks the model's later columns.
        app.deleteDatabase("HAPPIMETER_DB");
        SQLiteDatabase old = app.openOrCreateDatabase("HAPPIMETER_DB", Context.MODE_PRIVATE, null);
        // A MoodModel table with only an id column; the upgrade must add every other column the
        // model has.
        old.execSQL("CREATE TABLE \"MoodModel\" (\"id\" INTEGER)");
        old.setVersion(20);
        old.close();

        ReflectionDatabaseManager.initDataBase(DatabaseUtils.createBase(app));
        // Only column names are compared, not their types or order.
        assertEquals(freshColumns, columns(ReflectionDatabaseManager.getDatabase(), "MoodModel"));
    }

    @Test
    public void keepsASurveyWithItsAnswersUntilItIsPublished() throws Exception {
        MeModel me = TestSupport.signUp(RuntimeEnvironment.getApplication(), TestSupport.newMail(), "secret1");
        SurveyModel survey = SurveyModel.create(me.id, TestSupport.location(47.1, 8.5), null);
        // Per the assertions below, the three arguments come back as questionId, answer and
        // prediction, for example 2, 30 and 40 for the second answer.
        survey.addAnswer(1, 80, -1);
        survey.addAnswer(2, 30, 40);
        SurveyUtils.insertSurvey(RuntimeEnvironment.getApplication(), survey);

        // Select without a where clause returns every stored survey, so a size of one shows that a
        // single row was written.
        List<SurveyModel> waiting = Select.from(SurveyModel.class).execute();
        assertEquals(1, waiting.size());
        SurveyModel stored = waiting.get(0);
        // A newly inserted survey is stored unpublished, which is what the upload service later
        // changes.
        assertFalse(stored.published);
        assertEquals(survey.surveyModelId, stored.surveyModelId);
        assertEquals(survey.timestamp, stored.timestamp);
        assertEquals(47.1, stored.latitude, 0);
        assertTrue(stored.hasPosition);
        assertEquals(2, stored.answers.size());
        SurveyAnswerModel second = stored.answers.get(1);
        assertEquals(Long.valueOf(2), second.questionId);
        assertEquals(Integer.valueOf(30), second.answer);
        assertEquals(Integer.valueOf(40), second.prediction);

        // The upload service finds it among the unpublished surveys and marks it published.
        Robolectric.buildIntentService(SendSurveyDataService.class).create().startCommand(0, 1);
        // The upload may finish later, so the test polls for one row whose published column equals
        // 1.
        TestSupport.waitFor(() -> {
            try {
                return Select.from(SurveyModel.class).where("published", "1", WHERE_COMPARATION.EQUAL).execute().size() == 1;
            } catch (Exception e) {
                // The polling lambda cannot throw checked exceptions, so a query failure is
                // rethrown as an AssertionError and fails the test instead of polling on.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void ignoresASecondInsertOfTheSameSurvey() throws Exception {
        // A survey for user id 7 with no location and no prediction (-1).
        SurveyModel survey = SurveyModel.create(7, null, null);
        survey.addAnswer(1, 80, -1);
        SurveyUtils.insertSurvey(RuntimeEnvironment.getApplication(), survey);
        // The same survey object, now with answers 10 and 20, is inserted a second time.
        survey.removeAnswer(1);
        survey.addAnswer(1, 10, -1);
        survey.addAnswer(2, 20, -1);
        SurveyUtils.insertSurvey(RuntimeEnvironment.getApplication(), survey);

        List<SurveyModel> stored = Select.from(SurveyModel.class).execute();
        assertEquals(1, stored.size());
        // The stored row keeps the first insert's single answer of 80, so the second insert
        // changed nothing.
        assertEquals(1, stored.get(0).answers.size());
        assertEquals(Integer.valueOf(80), stored.get(0).answers.get(0).answer);
    }
}
