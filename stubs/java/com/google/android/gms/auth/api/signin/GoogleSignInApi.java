// Stand-in for Google Sign-In's GoogleSignInApi (a sign-in service, not rebuilt here): the sign-in
// activity's result is what the host hands back; the account it signs in is kept in the app's
// private storage, and a silent sign-in answers with it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /**
     * The app of the client that last asked for the sign-in intent, where its result is kept.
     */
    private Context context;

    private static SharedPreferences accounts(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        context = client.getContext();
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
        if (context != null) {
            accounts(context).edit().putString("id", id).apply();
        }
        return new GoogleSignInResult(new GoogleSignInAccount(id), Status.RESULT_SUCCESS);
    }

    /**
     * The kept account is signed in at once; with none, the attempt is not done at once, and it
     * ends unsigned.
     */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String id = accounts(client.getContext()).getString("id", null);
        if (id != null) {
            return new OptionalPendingResult<>(new GoogleSignInResult(new GoogleSignInAccount(id), Status.RESULT_SUCCESS), true);
        }
        return new OptionalPendingResult<>(new GoogleSignInResult(null,
                new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account signed in")), false);
    }
}
