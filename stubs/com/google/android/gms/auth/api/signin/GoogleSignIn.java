// Stand-in for the Play services class com.google.android.gms.auth.api.signin.GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Google sign-in. The stand-in has one account, user@example.com, which every sign-in result
 * gives.
 */
public final class GoogleSignIn {
    /** The account every sign-in gives. */
    static final String EMAIL = "user@example.com";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /**
     * @return a task that has succeeded with the signed-in account.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Tasks.forResult(new GoogleSignInAccount(EMAIL));
    }
}
