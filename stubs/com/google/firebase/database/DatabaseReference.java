/* Stand-in for Firebase Realtime Database (firebase-database), whose data lives on a server that cannot be had here: a location in the in-process tree. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class : DatabaseReference
 * <p>
 * Description : A location in the shared tree. Writes change the tree at once; listeners and
 * completion listeners are called afterwards on the main looper.
 */
public class DatabaseReference {

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    /**
     * Called when a write has been applied.
     */
    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    /**
     * @param pathString slash separated path below this location
     * @return a reference to that child location
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(DatabaseTree.split(pathString));
        return new DatabaseReference(childPath);
    }

    /**
     * Replaces the value here. Null deletes it.
     *
     * @param value null, a String, a Boolean, a Number or a Map of those
     */
    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        DatabaseTree.set(path, value, this, listener);
    }

    /**
     * Deletes the value here.
     */
    public void removeValue() {
        setValue(null, null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    /**
     * Writes each entry at its own child path (keys may contain slashes), all at once; the other
     * children stay as they are.
     *
     * @param update child path to value; a null value deletes that child
     */
    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        DatabaseTree.update(path, update, this, listener);
    }

    /**
     * Calls the listener once with the current value.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DatabaseTree.readOnce(path, listener);
    }

    /**
     * Calls the listener with the current value and again each time the value changes.
     *
     * @return the listener, for removeEventListener
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        DatabaseTree.addListener(path, listener);
        return listener;
    }

    /**
     * Calls onChildAdded for each current child, then onChildAdded, onChildChanged and
     * onChildRemoved as the children change.
     *
     * @return the listener, for removeEventListener
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        DatabaseTree.addListener(path, listener);
        return listener;
    }

    /**
     * Stops a listener added at this same location; events not yet delivered are dropped.
     */
    public void removeEventListener(ValueEventListener listener) {
        DatabaseTree.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        DatabaseTree.removeListener(path, listener);
    }
}
