// Stand-in for the Firebase Realtime Database client: the error handed to onCancelled.
// The in-memory tree never cancels a read, so nothing creates one here.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
