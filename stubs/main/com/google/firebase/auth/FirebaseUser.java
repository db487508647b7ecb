// Stand-in for Firebase Authentication's signed-in user.
package com.google.firebase.auth;

public final class FirebaseUser {
    FirebaseUser() {
    }
}
