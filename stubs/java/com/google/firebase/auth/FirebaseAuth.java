// Stand-in for FirebaseAuth, the Firebase sign-in service, which the package registry does not
// serve. Nobody signs in through it here, so signing out leaves nothing to clear.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void signOut() {
    }
}
