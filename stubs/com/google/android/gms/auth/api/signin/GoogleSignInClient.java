// Stand-in for the Play services class com.google.android.gms.auth.api.signin.GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the sign-in screen.
 */
public class GoogleSignInClient {
    /** Action of the sign-in screen. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context;
    }

    /**
     * The intent for startActivityForResult; the result intent goes to
     * GoogleSignIn.getSignedInAccountFromIntent.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(mContext.getPackageName());
    }
}
