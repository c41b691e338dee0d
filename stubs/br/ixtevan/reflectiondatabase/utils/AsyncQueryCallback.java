/* Replacement for the unserved library br.ixtevan.reflectiondatabase: the callback of an asynchronous query. */
package br.ixtevan.reflectiondatabase.utils;

import java.util.List;

/**
 * Class : AsyncQueryCallback
 * <p>
 * Description : Receives the result of a query run with executeAsync, on the main thread. The
 * result is null when the query failed.
 */
public interface AsyncQueryCallback<T> {
    void onBack(List<T> result);
}
