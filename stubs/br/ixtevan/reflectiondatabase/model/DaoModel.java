/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the base class of the models stored in the local database. */
package br.ixtevan.reflectiondatabase.model;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.ixtevan.reflectiondatabase.ReflectionDatabaseManager;
import br.ixtevan.reflectiondatabase.exception.ColumnNotFoundException;
import br.ixtevan.reflectiondatabase.exception.QueryException;
import br.ixtevan.reflectiondatabase.helpers.DaoHelper;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Class : DaoModel
 * <p>
 * Description : Base class of a model stored in its own table. The public fields are the columns,
 * the @PrimaryKey field is the key and the @TableDepedency fields are child rows stored with it.
 */
public abstract class DaoModel {

    /*
     * Public methods
     */

    /**
     * Counts the rows of a model's table.
     *
     * @param modelClass the model class
     * @return the number of rows
     */
    public static int rowCount(Class<? extends DaoModel> modelClass) {
        return (int) android.database.DatabaseUtils.queryNumEntries(ReflectionDatabaseManager.getDatabase(),
                DaoHelper.quote(DaoHelper.tableName(modelClass)));
    }

    /**
     * Inserts this model with insertConflictAlgorithm(), then its child rows with their dependency
     * column set to this model's key. A row the conflict rule leaves out (CONFLICT_IGNORE on an
     * existing key) does not add its children; a row it replaces takes its children with it. A null
     * integer key gets the row id SQLite assigns.
     *
     * @throws SQLException when the database refuses the row
     */
    public void insert() {
        SQLiteDatabase db = ReflectionDatabaseManager.getDatabase();
        db.beginTransaction();
        try {
            insertInto(db);
            db.setTransactionSuccessful();
        } catch (ColumnNotFoundException | IllegalAccessException e) {
            throw new SQLException(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites the columns of this model's row, found by its primary key. Child rows are left as
     * they are.
     *
     * @throws QueryException when the model has no key or the database fails
     */
    public void update() throws QueryException {
        Field key = DaoHelper.primaryKey(getClass());
        try {
            Object keyValue = key != null ? key.get(this) : null;
            if (keyValue == null) {
                throw new QueryException("No primary key value to update " + getClass().getName());
            }
            ContentValues values = DaoHelper.toContentValues(this);
            ReflectionDatabaseManager.getDatabase().update(DaoHelper.quote(DaoHelper.tableName(getClass())), values,
                    DaoHelper.quote(key.getName()) + " = ?", new String[]{DaoHelper.toArgument(keyValue)});
        } catch (IllegalAccessException | SQLException e) {
            throw new QueryException(e.getMessage(), e);
        }
    }

    /**
     * Deletes this model's row, found by its primary key, with its child rows.
     *
     * @throws QueryException when the model has no key or the database fails
     */
    public void delete() throws QueryException {
        Field key = DaoHelper.primaryKey(getClass());
        SQLiteDatabase db = ReflectionDatabaseManager.getDatabase();
        try {
            Object keyValue = key != null ? key.get(this) : null;
            if (keyValue == null) {
                throw new QueryException("No primary key value to delete " + getClass().getName());
            }
            db.beginTransaction();
            try {
                DaoHelper.deleteWhere(db, getClass(), DaoHelper.quote(key.getName()) + " = ?",
                        new String[]{DaoHelper.toArgument(keyValue)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (IllegalAccessException | SQLException e) {
            throw new QueryException(e.getMessage(), e);
        }
    }

    /*
     * Protected methods
     */

    /**
     * @return the SQLiteDatabase.CONFLICT_* rule of insert(): by default a row with an existing key
     * replaces it
     */
    protected int insertConflictAlgorithm() {
        return SQLiteDatabase.CONFLICT_REPLACE;
    }

    /*
     * Private methods
     */

    private void insertInto(SQLiteDatabase db) throws ColumnNotFoundException, IllegalAccessException {
        Class<?> modelClass = getClass();
        Field key = DaoHelper.primaryKey(modelClass);
        Object keyValue = key != null ? key.get(this) : null;
        if (keyValue != null && insertConflictAlgorithm() == SQLiteDatabase.CONFLICT_REPLACE) {
            // A replaced row's child rows go with it, so that the new ones take their place.
            DaoHelper.deleteWhere(db, modelClass, DaoHelper.quote(key.getName()) + " = ?",
                    new String[]{DaoHelper.toArgument(keyValue)});
        }
        long rowId = db.insertWithOnConflict(DaoHelper.quote(DaoHelper.tableName(modelClass)), null,
                DaoHelper.toContentValues(this), insertConflictAlgorithm());
        if (rowId == -1) {
            // Left out by the conflict rule: the stored row and its children stay as they are.
            return;
        }

        if (key == null) {
            return;
        }
        if (keyValue == null && (key.getType() == Long.class || key.getType() == Integer.class)) {
            keyValue = DaoHelper.convert(rowId, key.getType());
            key.set(this, keyValue);
        }
        if (keyValue == null) {
            return;
        }

        for (Field dependency : DaoHelper.dependencies(modelClass)) {
            Field column = DaoHelper.dependencyColumn(dependency);
            Object children = dependency.get(this);
            if (children instanceof List) {
                for (Object child : (List<?>) children) {
                    column.set(child, DaoHelper.convert(keyValue, column.getType()));
                    ((DaoModel) child).insertInto(db);
                }
            } else if (children != null) {
                column.set(children, DaoHelper.convert(keyValue, column.getType()));
                ((DaoModel) children).insertInto(db);
            }
        }
    }
}
