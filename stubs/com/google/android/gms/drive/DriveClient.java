// Stand-in for Google Drive's DriveClient: the app keeps one but calls nothing on it.
package com.google.android.gms.drive;

public class DriveClient {

    DriveClient() {
    }
}
