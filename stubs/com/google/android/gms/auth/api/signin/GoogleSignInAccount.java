// Stand-in for the Play services class com.google.android.gms.auth.api.signin.GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * A signed-in Google account.
 */
public class GoogleSignInAccount {
    private static final String ACCOUNT_TYPE = "com.google";

    private final String mEmail;

    GoogleSignInAccount(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    public Account getAccount() {
        return new Account(mEmail, ACCOUNT_TYPE);
    }
}
