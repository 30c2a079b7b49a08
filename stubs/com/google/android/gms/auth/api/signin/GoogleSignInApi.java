// Stand-in for Google sign-in, not rebuilt here: the sign-in API.
// The sign-in screen answers with an Intent whose extras "id", "idToken", "displayName" and
// "email" hold the account; an answer without "id", or none at all, is a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("idToken"), data.getStringExtra("displayName"),
                data.getStringExtra("email")));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        // Sign-out always succeeds here and ignores the client.
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
