/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the select query builder. */
package br.ixtevan.reflectiondatabase.queries;

import android.database.Cursor;
import android.database.SQLException;

import br.ixtevan.reflectiondatabase.ReflectionDatabaseManager;
import br.ixtevan.reflectiondatabase.exception.ColumnNotFoundException;
import br.ixtevan.reflectiondatabase.exception.QueryException;
import br.ixtevan.reflectiondatabase.helpers.DaoHelper;
import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.ORDER_BY;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class : Select
 * <p>
 * Description : Reads the rows of a model's table, with their @TableDepedency child rows. Where
 * conditions are joined with AND; their values are bound as query arguments.
 */
public class Select<T extends DaoModel> {

    /*
     * Attributes
     */
    private final Class<T> modelClass;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> arguments = new ArrayList<>();
    private final List<String> orders = new ArrayList<>();
    private Integer limit;
    private Integer offset;

    /*
     * Constructor
     */
    private Select(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    /*
     * Public methods
     */

    /**
     * @param modelClass the model class to read
     * @return a query on every row of its table
     */
    public static <T extends DaoModel> Select<T> from(Class<T> modelClass) {
        return new Select<>(modelClass);
    }

    /**
     * Keeps the rows whose column compares as asked with the value.
     *
     * @param column     a column of the model class
     * @param value      a String, Number, Boolean or Date
     * @param comparation the comparison
     * @return this query
     * @throws ColumnNotFoundException when the model class has no such column
     */
    public Select<T> where(String column, Object value, WHERE_COMPARATION comparation) throws ColumnNotFoundException {
        DaoHelper.column(modelClass, column);
        conditions.add(DaoHelper.quote(column) + " " + comparation.getOperator() + " ?");
        arguments.add(DaoHelper.toArgument(value));
        return this;
    }

    /**
     * @param column a column of the model class
     * @param order  the direction
     * @return this query
     * @throws ColumnNotFoundException when the model class has no such column
     */
    public Select<T> orderBy(String column, ORDER_BY order) throws ColumnNotFoundException {
        DaoHelper.column(modelClass, column);
        orders.add(DaoHelper.quote(column) + " " + order.getKeyword());
        return this;
    }

    /**
     * @param limit the most rows to return
     * @return this query
     */
    public Select<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * @param offset the number of rows to skip
     * @return this query
     */
    public Select<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Runs the query on the calling thread.
     *
     * @return the rows, with their child rows
     * @throws QueryException when the database or the mapping fails
     */
    public ArrayList<T> execute() throws QueryException {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(DaoHelper.quote(DaoHelper.tableName(modelClass)));
        List<String> queryArguments = new ArrayList<>(arguments);
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        if (!orders.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orders));
        }
        if (limit != null || offset != null) {
            sql.append(" LIMIT ?");
            queryArguments.add(String.valueOf(limit != null ? limit : -1));
            if (offset != null) {
                sql.append(" OFFSET ?");
                queryArguments.add(String.valueOf(offset));
            }
        }

        ArrayList<T> models = new ArrayList<>();
        try (Cursor cursor = ReflectionDatabaseManager.getDatabase()
                .rawQuery(sql.toString(), queryArguments.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                models.add(DaoHelper.fromCursor(cursor, modelClass));
            }
        } catch (SQLException | ReflectiveOperationException | ParseException e) {
            throw new QueryException(e.getMessage(), e);
        }

        for (T model : models) {
            loadDependencies(model);
        }
        return models;
    }

    /**
     * Runs the query on the database thread, after the queries submitted before it.
     *
     * @param callback receives the rows on the main thread, or null when the query failed; may be
     *                 null
     */
    public void executeAsync(AsyncQueryCallback<T> callback) {
        ReflectionDatabaseManager.executeAsync(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                return execute();
            }
        }, callback);
    }

    /*
     * Private methods
     */

    /**
     * Fills the @TableDepedency fields of a model: a List gets every child row whose dependency
     * column holds the model's key, a single model field gets the first one (or null).
     */
    private void loadDependencies(T model) throws QueryException {
        Field key = DaoHelper.primaryKey(modelClass);
        if (key == null) {
            return;
        }
        try {
            Object keyValue = key.get(model);
            for (Field dependency : DaoHelper.dependencies(modelClass)) {
                List<? extends DaoModel> children = keyValue == null ? new ArrayList<DaoModel>()
                        : Select.from(DaoHelper.dependencyClass(dependency))
                        .where(DaoHelper.dependencyColumn(dependency).getName(), keyValue, WHERE_COMPARATION.EQUAL)
                        .execute();
                if (List.class.isAssignableFrom(dependency.getType())) {
                    dependency.set(model, children);
                } else {
                    dependency.set(model, children.isEmpty() ? null : children.get(0));
                }
            }
        } catch (IllegalAccessException e) {
            throw new QueryException(e.getMessage(), e);
        }
    }
}
