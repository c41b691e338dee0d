/* Stand-in for Firebase Realtime Database (firebase-database), whose data lives on a server that cannot be had here: a failed read or write. */
package com.google.firebase.database;

/**
 * Class : DatabaseError
 * <p>
 * Description : Why a read or write failed. The in-process tree does not fail, so none is made.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    /**
     * @return the reason of the failure
     */
    public String getMessage() {
        return message;
    }
}
