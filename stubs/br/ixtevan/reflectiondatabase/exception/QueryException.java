/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the checked exception of a failed query. */
package br.ixtevan.reflectiondatabase.exception;

/**
 * Class : QueryException
 * <p>
 * Description : Checked exception thrown when a query on the local database fails
 */
public class QueryException extends Exception {

    /*
     * Constructors
     */

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
