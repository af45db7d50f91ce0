// Stand-in for Google Drive's DriveApi: the root folder and the folder picker of the stand-in Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

public class DriveApi {

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new DriveFolder(new DriveId(""));
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
