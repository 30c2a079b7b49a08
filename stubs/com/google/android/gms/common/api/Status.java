// Stand-in for Google sign-in, not rebuilt here: the status that a call such as sign-out ends with.
package com.google.android.gms.common.api;

public final class Status {

    public static final Status RESULT_SUCCESS = new Status();
}
