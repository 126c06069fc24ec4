// Stand-in for the Play services class com.google.android.gms.common.ConnectionResult (Play services are not on Maven Central).
package com.google.android.gms.common;

/**
 * Result codes of Play services checks.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
