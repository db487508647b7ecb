// Stand-in for Firebase Authentication: signs in locally with any email and password.
package com.google.firebase.auth;

public final class FirebaseAuth {
    private static FirebaseAuth sInstance;
    private FirebaseUser mCurrentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /** The signed-in user, or null before a successful sign-in. */
    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public void signInWithEmailAndPassword(String email, String password) {
        mCurrentUser = new FirebaseUser();
    }
}
