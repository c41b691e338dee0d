/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the exception of a column a model class does not have. */
package br.ixtevan.reflectiondatabase.exception;

/**
 * Class : ColumnNotFoundException
 * <p>
 * Description : Thrown when a query names a column that the model class does not have. It is a
 * QueryException, so a handler for QueryException also catches it.
 */
public class ColumnNotFoundException extends QueryException {

    /*
     * Constructor
     */

    public ColumnNotFoundException(String column, Class<?> modelClass) {
        super("Column " + column + " not found in " + modelClass.getName());
    }
}
