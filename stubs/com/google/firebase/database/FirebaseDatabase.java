/* Stand-in for Firebase Realtime Database (firebase-database), whose data lives on a server that cannot be had here: an in-process tree shared by every reference. */
package com.google.firebase.database;

/**
 * Class : FirebaseDatabase
 * <p>
 * Description : Entry point to the in-process database tree. Every instance and reference reads
 * and writes the same static tree (see DatabaseTree).
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    /**
     * @return the shared database
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * @param path slash separated path from the root, e.g. "room/12"
     * @return a reference to that location
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(DatabaseTree.split(path));
    }
}
