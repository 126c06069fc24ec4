// Stand-in for the Play services class com.google.android.gms.common.api.Scope.
package com.google.android.gms.common.api;

/**
 * An OAuth 2.0 scope asked for at sign-in.
 */
public final class Scope {
    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
