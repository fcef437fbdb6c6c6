// Stand-in for Cloud Firestore (not served): reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (firestore) {
            // Offline reads always fail here; Firestore would serve a cached copy if it had one.
            if (!firestore.online) {
                return Tasks.forException(new IllegalStateException(
                        "Failed to get document because the client is offline."));
            }
            Map<String, Object> data = firestore.documents.get(path);
            return Tasks.forResult(new DocumentSnapshot(data == null ? null : new HashMap<>(data)));
        }
    }

    public Task<Void> set(Map<String, Object> data) {
        synchronized (firestore) {
            firestore.documents.put(path, new HashMap<>(data));
            return Tasks.forResult(null);
        }
    }

    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> stored = firestore.documents.get(path);
            if (stored == null) {
                return Tasks.forException(new IllegalStateException("No document to update: " + path));
            }
            stored.putAll(data);
            return Tasks.forResult(null);
        }
    }
}
