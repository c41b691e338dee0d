/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the reflection helpers that map model classes to tables. */
package br.ixtevan.reflectiondatabase.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.ixtevan.reflectiondatabase.exception.ColumnNotFoundException;
import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;
import br.ixtevan.reflectiondatabase.model.TableDepedency;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class : DaoHelper
 * <p>
 * Description : Maps a DaoModel class to its table by reflection. Each public non-static field of
 * a supported type is a column named as the field; @TableDepedency fields are child rows. Dates
 * are stored as UTC text that sorts as time does.
 */
public class DaoHelper {

    /*
     * Attributes
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> DEPENDENCIES = new ConcurrentHashMap<>();

    /*
     * Public methods
     */

    /**
     * @param date to convert
     * @return the date as stored in a Date column, e.g. "2024-03-05 14:07:09.120" (UTC)
     */
    public static String dateToString(Date date) {
        return dateFormat().format(date);
    }

    /**
     * @param value text of a Date column
     * @return the date it stands for
     */
    public static Date stringToDate(String value) throws ParseException {
        return dateFormat().parse(value);
    }

    /**
     * @param modelClass a DaoModel class
     * @return the name of its table
     */
    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    /**
     * @param name of a table or column
     * @return the name quoted as an SQL identifier
     */
    public static String quote(String name) {
        return "\"" + name + "\"";
    }

    /**
     * @param modelClass a DaoModel class
     * @return the fields stored as columns: public, not static, of a supported type and not a
     * dependency
     */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> columns = COLUMNS.get(modelClass);
        if (columns == null) {
            columns = new ArrayList<>();
            for (Field field : modelClass.getFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        || field.isAnnotationPresent(TableDepedency.class)
                        || sqlType(field.getType()) == null) {
                    continue;
                }
                columns.add(field);
            }
            columns = Collections.unmodifiableList(columns);
            COLUMNS.put(modelClass, columns);
        }
        return columns;
    }

    /**
     * @param modelClass a DaoModel class
     * @param name       of a column
     * @return the field of the column
     * @throws ColumnNotFoundException when the class has no such column
     */
    public static Field column(Class<?> modelClass, String name) throws ColumnNotFoundException {
        for (Field field : columns(modelClass)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new ColumnNotFoundException(name, modelClass);
    }

    /**
     * @param modelClass a DaoModel class
     * @return its @PrimaryKey column, or null when it has none
     */
    public static Field primaryKey(Class<?> modelClass) {
        for (Field field : columns(modelClass)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /**
     * @param modelClass a DaoModel class
     * @return its @TableDepedency fields
     */
    public static List<Field> dependencies(Class<?> modelClass) {
        List<Field> dependencies = DEPENDENCIES.get(modelClass);
        if (dependencies == null) {
            dependencies = new ArrayList<>();
            for (Field field : modelClass.getFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        && field.isAnnotationPresent(TableDepedency.class)) {
                    dependencies.add(field);
                }
            }
            dependencies = Collections.unmodifiableList(dependencies);
            DEPENDENCIES.put(modelClass, dependencies);
        }
        return dependencies;
    }

    /**
     * @param dependency a @TableDepedency field, a List of a model class or a model
     * @return the model class of its child rows
     */
    @SuppressWarnings("unchecked")
    public static Class<? extends DaoModel> dependencyClass(Field dependency) {
        if (List.class.isAssignableFrom(dependency.getType())) {
            Type type = ((ParameterizedType) dependency.getGenericType()).getActualTypeArguments()[0];
            return (Class<? extends DaoModel>) type;
        }
        return (Class<? extends DaoModel>) dependency.getType();
    }

    /**
     * @param dependency a @TableDepedency field
     * @return the column of the child's table that holds the parent's key
     * @throws ColumnNotFoundException when the child class has no such column
     */
    public static Field dependencyColumn(Field dependency) throws ColumnNotFoundException {
        return column(dependencyClass(dependency), dependency.getAnnotation(TableDepedency.class).value());
    }

    /**
     * @param type of a field
     * @return the SQL type of its column, or null when the type is not stored
     */
    public static String sqlType(Class<?> type) {
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class
                || type == Boolean.class || type == boolean.class) {
            return "INTEGER";
        }
        if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
            return "REAL";
        }
        if (type == String.class || type == Date.class) {
            return "TEXT";
        }
        return null;
    }

    /**
     * @param value of a column: a String, Number, Boolean or Date
     * @return the value as a bind argument of a query
     */
    public static String toArgument(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            return dateToString((Date) value);
        }
        return String.valueOf(value);
    }

    /**
     * @param value a number, e.g. a parent key
     * @param type  of the field it goes into
     * @return the value converted to that type
     */
    public static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return ((Number) value).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }

    /**
     * @param model a model
     * @return the values of its columns
     */
    public static ContentValues toContentValues(DaoModel model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            String name = field.getName();
            Object value = field.get(model);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else if (value instanceof Integer) {
                values.put(name, (Integer) value);
            } else if (value instanceof Double) {
                values.put(name, (Double) value);
            } else if (value instanceof Float) {
                values.put(name, (Float) value);
            } else if (value instanceof Boolean) {
                values.put(name, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof Date) {
                values.put(name, dateToString((Date) value));
            } else {
                values.put(name, value.toString());
            }
        }
        return values;
    }

    /**
     * Reads the current row of the cursor into a new model. Columns missing from the cursor and
     * NULL values leave the field at its default.
     *
     * @param cursor     on a row of the class's table
     * @param modelClass a DaoModel class with a no-argument constructor
     * @return the model
     */
    public static <T> T fromCursor(Cursor cursor, Class<T> modelClass) throws ReflectiveOperationException, ParseException {
        T model = modelClass.getDeclaredConstructor().newInstance();
        for (Field field : columns(modelClass)) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            if (type == Long.class || type == long.class) {
                value = cursor.getLong(index);
            } else if (type == Integer.class || type == int.class) {
                value = cursor.getInt(index);
            } else if (type == Double.class || type == double.class) {
                value = cursor.getDouble(index);
            } else if (type == Float.class || type == float.class) {
                value = cursor.getFloat(index);
            } else if (type == Boolean.class || type == boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == Date.class) {
                value = stringToDate(cursor.getString(index));
            } else {
                value = cursor.getString(index);
            }
            field.set(model, value);
        }
        return model;
    }

    /**
     * Deletes the rows of a table that match a where clause, and with them their child rows (and
     * the children's children). Child rows are found through the parent's primary key, so a class
     * without one deletes only its own rows.
     *
     * @param db         the database
     * @param modelClass a DaoModel class
     * @param where      SQL condition with ? placeholders, or null for every row
     * @param arguments  values of the placeholders
     * @throws ColumnNotFoundException when a dependency names a column its child class lacks
     */
    public static void deleteWhere(SQLiteDatabase db, Class<?> modelClass, String where, String[] arguments)
            throws ColumnNotFoundException {
        Field key = primaryKey(modelClass);
        if (key != null) {
            for (Field dependency : dependencies(modelClass)) {
                String parentKeys = "SELECT " + quote(key.getName()) + " FROM " + quote(tableName(modelClass))
                        + (where != null ? " WHERE " + where : "");
                deleteWhere(db, dependencyClass(dependency),
                        quote(dependencyColumn(dependency).getName()) + " IN (" + parentKeys + ")", arguments);
            }
        }
        db.delete(quote(tableName(modelClass)), where, arguments);
    }

    /*
     * Private methods
     */

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
