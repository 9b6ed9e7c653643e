// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): it signs any
// e-mail in at once and gives it a user id of its own, with only the members the app calls.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs the e-mail in; its user id is the same each time. */
    public Task<FirebaseUser> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        // The password is ignored here; Firebase rejects a wrong one.
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString());
        return Tasks.forResult(currentUser);
    }
}
