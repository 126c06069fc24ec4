// Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential (google-api-client-android needs Play services, which are not on Maven Central).
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

/**
 * The OAuth 2.0 credential of a Google account for Google API clients. The Drive stand-in sends
 * no HTTP requests, so no token is fetched and requests are left as they are.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context mContext;
    private final String mScope;
    private Account mSelectedAccount;

    public GoogleAccountCredential(Context context, String scope) {
        mContext = context;
        mScope = scope;
    }

    /** A credential for the scopes, written as the "oauth2:" scope string. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2: " + String.join(" ", scopes));
    }

    public final GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        mSelectedAccount = selectedAccount;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
    }
}
