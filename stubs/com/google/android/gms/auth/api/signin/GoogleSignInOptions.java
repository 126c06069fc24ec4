// Stand-in for the Play services class com.google.android.gms.auth.api.signin.GoogleSignInOptions.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What a sign-in asks for: the e-mail address and extra OAuth scopes.
 */
public class GoogleSignInOptions {
    /**
     * Starts with no scopes and no e-mail; the SDK's default sign-in also requests the user ID and
     * basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(false, Collections.<Scope>emptyList());

    private final boolean mEmail;
    private final List<Scope> mScopes;

    private GoogleSignInOptions(boolean email, List<Scope> scopes) {
        mEmail = email;
        mScopes = scopes;
    }

    public static final class Builder {
        private boolean mEmail;
        private final List<Scope> mScopes;

        public Builder(GoogleSignInOptions options) {
            mEmail = options.mEmail;
            mScopes = new ArrayList<>(options.mScopes);
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mEmail, Collections.unmodifiableList(mScopes));
        }
    }
}
