/* Stand-in for Firebase Realtime Database (firebase-database), whose data lives on a server that cannot be had here: listener of a location's children. */
package com.google.firebase.database;

/**
 * Class : ChildEventListener
 * <p>
 * Description : Told each child added to, changed under or removed from a location. The String
 * argument is the key of the child before it, or null.
 */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot dataSnapshot, String previousChildName);

    void onChildChanged(DataSnapshot dataSnapshot, String previousChildName);

    void onChildRemoved(DataSnapshot dataSnapshot);

    void onChildMoved(DataSnapshot dataSnapshot, String previousChildName);

    void onCancelled(DatabaseError databaseError);
}
