/* Stand-in for Firebase Realtime Database (firebase-database), whose data lives on a server that cannot be had here: listener of a location's value. */
package com.google.firebase.database;

/**
 * Class : ValueEventListener
 * <p>
 * Description : Told the value of a location, and again after each change
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
