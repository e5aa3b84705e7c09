// Stand-in for the Firebase Realtime Database client: an in-memory tree in this process.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    // The whole tree: maps for inner nodes, String/Number/Boolean for leaves. Guarded by itself.
    final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        // No FirebaseApp has to be set up first, unlike the real getInstance(), which fails
        // without one.
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** A reference to the given path; "" is the root. */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, new String[0]).child(path);
    }
}
