/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the query that inserts several models. */
package br.ixtevan.reflectiondatabase.queries;

import android.database.sqlite.SQLiteDatabase;

import br.ixtevan.reflectiondatabase.ReflectionDatabaseManager;
import br.ixtevan.reflectiondatabase.exception.ColumnNotFoundException;
import br.ixtevan.reflectiondatabase.helpers.DaoHelper;
import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class : InsertMany
 * <p>
 * Description : Inserts several models of one class in one transaction, each as DaoModel.insert()
 * does: with its conflict rule and its @TableDepedency child rows.
 */
public class InsertMany<T extends DaoModel> {

    /*
     * Attributes
     */
    private final List<T> models = new ArrayList<>();

    /*
     * Constructor
     */
    private InsertMany() {
    }

    /*
     * Public methods
     */

    /**
     * @param modelClass the model class to insert
     * @return an empty insert
     * @throws ColumnNotFoundException when a @TableDepedency of the class names a column its child
     *                                 class does not have
     */
    public static <T extends DaoModel> InsertMany<T> into(Class<T> modelClass) throws ColumnNotFoundException {
        for (Field dependency : DaoHelper.dependencies(modelClass)) {
            DaoHelper.dependencyColumn(dependency);
        }
        return new InsertMany<>();
    }

    /**
     * @param models to insert
     * @return this insert
     */
    @SafeVarargs
    public final InsertMany<T> addModel(T... models) {
        this.models.addAll(Arrays.asList(models));
        return this;
    }

    /**
     * Runs the insert on the database thread, after the queries submitted before it.
     *
     * @param callback receives the models on the main thread when done, or null when the insert
     *                 failed (then none is stored); may be null
     */
    public void executeAsync(AsyncQueryCallback<T> callback) {
        final List<T> inserted = new ArrayList<>(models);
        ReflectionDatabaseManager.executeAsync(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                SQLiteDatabase db = ReflectionDatabaseManager.getDatabase();
                db.beginTransaction();
                try {
                    for (T model : inserted) {
                        model.insert();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return inserted;
            }
        }, callback);
    }
}
