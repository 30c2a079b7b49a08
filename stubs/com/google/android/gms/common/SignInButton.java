// Stand-in for Google sign-in, not rebuilt here: the sign-in button view.
// The plug-in only declares a field of this type.
package com.google.android.gms.common;

/**
 * Unlike Google's, not a View.
 */
public class SignInButton {
}
