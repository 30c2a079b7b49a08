// Stand-in for Google sign-in, not rebuilt here: the callback of a pending result.
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;

public interface ResultCallback<R> {

    void onResult(@NonNull R result);
}
