// Stand-in for the Firebase Realtime Database client: a path in the in-memory tree of
// FirebaseDatabase, with only the members the app calls.
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        // Keys are not checked here; the Firebase client throws on '.', '#', '$', '[' or ']'.
        return new DatabaseReference(database, FirebaseDatabase.child(path, pathString));
    }

    /** A new child under a key ordered by creation time. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /** Replaces the value here (a Map, String, Boolean or number; null removes it). */
    public void setValue(Object value) {
        database.write(path, value);
    }

    /** onChildAdded for each child already here, then an event for each later change of a child. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    /** No more events for this listener here. */
    public void removeEventListener(ChildEventListener listener) {
        database.removeChildListener(path, listener);
    }
}
