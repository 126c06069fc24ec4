// Stand-in for com.google.api.services.drive.DriveScopes (the Drive v3 client is replaced by a local stand-in).
package com.google.api.services.drive;

/**
 * OAuth 2.0 scopes of the Drive API.
 */
public class DriveScopes {
    /** Files the app has created or opened. */
    public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";

    private DriveScopes() {
    }
}
