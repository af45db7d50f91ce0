// Stand-in for Google Drive's OpenFileActivityBuilder: builds the IntentSender of the stand-in's
// FolderPickerActivity, which answers with the picked folder's DriveId in EXTRA_RESPONSE_DRIVE_ID.
// The picker lists folders only, the one mime type the app asks for.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {

    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    OpenFileActivityBuilder() {
    }

    /**
     * Mime types are ignored here; the real builder shows only files of these types.
     */
    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("Client must be connected");
        }
        Context context = client.getContext();
        Intent intent = new Intent(context, FolderPickerActivity.class);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }
}
