// Stand-in for Firebase Authentication's signed-in user.
package com.google.firebase.auth;

public final class FirebaseUser {
    private final String mEmail;

    FirebaseUser(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
