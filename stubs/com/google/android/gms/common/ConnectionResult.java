// Stand-in for Google sign-in, not rebuilt here: the result of a failed connection.
// The stand-in's client never fails to connect, so nothing makes one.
package com.google.android.gms.common;

public class ConnectionResult {
}
