// Stand-in for Google sign-in, not rebuilt here: the result of a call, handed to its callback.
// The stand-in's calls finish at once, so the callback runs when it is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
