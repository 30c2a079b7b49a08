// Stand-in for Google sign-in, not rebuilt here: the answer of the sign-in screen.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount mAccount;

    GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    public boolean isSuccess() {
        return mAccount != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
