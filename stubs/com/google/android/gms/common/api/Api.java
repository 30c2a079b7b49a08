// Stand-in for Google sign-in, not rebuilt here: the handle of an API that a client is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
}
