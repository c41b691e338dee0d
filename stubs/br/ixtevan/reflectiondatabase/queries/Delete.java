/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the delete query builder. */
package br.ixtevan.reflectiondatabase.queries;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.ixtevan.reflectiondatabase.ReflectionDatabaseManager;
import br.ixtevan.reflectiondatabase.exception.QueryException;
import br.ixtevan.reflectiondatabase.helpers.DaoHelper;
import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class : Delete
 * <p>
 * Description : Deletes every row of a model's table, with the @TableDepedency child rows of
 * those rows. The table itself stays.
 */
public class Delete<T extends DaoModel> {

    /*
     * Attributes
     */
    private final Class<T> modelClass;

    /*
     * Constructor
     */
    private Delete(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    /*
     * Public methods
     */

    /**
     * @param modelClass the model class whose rows are deleted
     * @return the query
     */
    public static <T extends DaoModel> Delete<T> from(Class<T> modelClass) {
        return new Delete<>(modelClass);
    }

    /**
     * Runs the delete on the calling thread.
     *
     * @throws QueryException when the database fails
     */
    public void execute() throws QueryException {
        SQLiteDatabase db = ReflectionDatabaseManager.getDatabase();
        try {
            db.beginTransaction();
            try {
                DaoHelper.deleteWhere(db, modelClass, null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLException e) {
            throw new QueryException(e.getMessage(), e);
        }
    }

    /**
     * Runs the delete on the database thread, after the queries submitted before it.
     *
     * @param callback receives an empty list on the main thread when done, or null when the delete
     *                 failed; may be null
     */
    public void executeAsync(AsyncQueryCallback<T> callback) {
        ReflectionDatabaseManager.executeAsync(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                execute();
                return new ArrayList<>();
            }
        }, callback);
    }
}
