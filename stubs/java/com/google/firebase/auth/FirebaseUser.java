// Stand-in for Firebase Authentication's signed-in user (a sign-in service, not rebuilt here).
package com.google.firebase.auth;

public abstract class FirebaseUser {
}
