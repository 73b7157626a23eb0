// Stand-in for Google Sign-In's GoogleSignInApi (a sign-in service, not rebuilt here): the sign-in
// activity's result is what the host hands back; nobody is signed in silently.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * A result Intent with the String extra "id" is a sign-in as that account; anything else failed.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED, "Sign-in not completed"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(id), Status.RESULT_SUCCESS);
    }

    /**
     * No account is kept: the attempt is not done at once, and it ends unsigned.
     */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(null,
                new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account signed in")), false);
    }
}
