// Stand-in for Cloud Firestore (not served): an in-memory document store. It starts empty;
// only a test's own calls put documents in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    final Map<String, Map<String, Object>> documents = new HashMap<>();
    boolean online = true;

    /**
     * This stub needs no initialized FirebaseApp, unlike Firestore, whose getInstance throws when
     * no default app exists.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** While the network is off, reads fail as they do offline with nothing cached. */
    public Task<Void> disableNetwork() {
        online = false;
        return Tasks.forResult(null);
    }

    public Task<Void> enableNetwork() {
        online = true;
        return Tasks.forResult(null);
    }
}
