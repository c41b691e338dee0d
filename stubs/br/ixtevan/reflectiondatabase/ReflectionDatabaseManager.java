/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the entry point that holds the database and runs queries. */
package br.ixtevan.reflectiondatabase;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import br.ixtevan.reflectiondatabase.helpers.DaoHelper;
import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Class : ReflectionDatabaseManager
 * <p>
 * Description : Holds the SQLiteOpenHelper of the app's database, creates and drops the tables of
 * model classes, and runs asynchronous queries one after another on a single background thread,
 * answering on the main thread.
 */
public class ReflectionDatabaseManager {

    /*
     * Attributes
     */
    private static volatile SQLiteOpenHelper helper;

    /**
     * One thread for every asynchronous query, so they run in the order they were submitted. It is
     * a daemon thread: it does not keep a process alive on its own.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ReflectionDatabase");
            thread.setDaemon(true);
            return thread;
        }
    });

    /*
     * Public methods
     */

    /**
     * Sets the helper whose database the queries use. A later call replaces the helper; queries
     * already running finish on the one they started with.
     *
     * @param databaseHelper the app's helper, which creates and upgrades the tables
     */
    public static void initDataBase(SQLiteOpenHelper databaseHelper) {
        helper = databaseHelper;
    }

    /**
     * Creates the table of a model class if it does not exist yet.
     *
     * @param modelClass the model class
     * @param db         the database being created or upgraded
     */
    public static void createTable(Class<? extends DaoModel> modelClass, SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(DaoHelper.quote(DaoHelper.tableName(modelClass))).append(" (");
        List<Field> columns = DaoHelper.columns(modelClass);
        for (int i = 0; i < columns.size(); i++) {
            Field field = columns.get(i);
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(DaoHelper.quote(field.getName())).append(' ').append(DaoHelper.sqlType(field.getType()));
        }
        // A single INTEGER primary key is SQLite's row id: a row inserted with a null key gets one.
        Field key = DaoHelper.primaryKey(modelClass);
        if (key != null) {
            sql.append(", PRIMARY KEY (").append(DaoHelper.quote(key.getName())).append(')');
        }
        sql.append(')');
        db.execSQL(sql.toString());
    }

    /**
     * Drops the table of a model class if it exists.
     *
     * @param modelClass the model class
     * @param db         the database being upgraded
     */
    public static void dropTable(Class<? extends DaoModel> modelClass, SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + DaoHelper.quote(DaoHelper.tableName(modelClass)));
    }

    /**
     * @return the writable database of the helper given to initDataBase
     */
    public static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper current = helper;
        if (current == null) {
            throw new IllegalStateException("ReflectionDatabaseManager.initDataBase was not called");
        }
        return current.getWritableDatabase();
    }

    /**
     * Runs a query on the background thread, after every query submitted before it, and hands its
     * result to the callback on the main thread. A failed query is printed and answered with null.
     *
     * @param query    the query
     * @param callback receives the result; may be null
     */
    public static <T> void executeAsync(final Callable<List<T>> query, final AsyncQueryCallback<T> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<T> result;
                try {
                    result = query.call();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }
                if (callback != null) {
                    final List<T> delivered = result;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBack(delivered);
                        }
                    });
                }
            }
        });
    }
}
