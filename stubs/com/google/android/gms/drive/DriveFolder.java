// Stand-in for Google Drive's DriveFolder: a folder of the stand-in Drive, a directory under its root;
// createFolder() makes a sub-folder with the title given.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFolder implements DriveResource {

    static final int DEVELOPER_ERROR = 10;
    static final int INTERNAL_ERROR = 8;
    static final int DRIVE_RESOURCE_NOT_AVAILABLE = 1502;

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        int statusCode = 0;
        DriveFolder folder = null;
        if (!isValidTitle(changeSet.title)) {
            statusCode = DEVELOPER_ERROR;
        } else if (!driveId.getFile(client.getContext()).isDirectory()) {
            statusCode = DRIVE_RESOURCE_NOT_AVAILABLE;
        } else {
            DriveId childId = driveId.child(changeSet.title);
            File dir = childId.getFile(client.getContext());
            // An existing directory with that title is reused, whereas Drive creates a new folder
            // each time, even when one with the same title already exists.
            if (dir.isDirectory() || dir.mkdir()) {
                folder = new DriveFolder(childId);
            } else {
                statusCode = INTERNAL_ERROR;
            }
        }
        return new PendingResult<DriveFolderResult>(new FolderResult(new Status(statusCode), folder));
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        File dir = driveId.getFile(client.getContext());
        final Status status = new Status(dir.isDirectory() ? 0 : DRIVE_RESOURCE_NOT_AVAILABLE);
        final Metadata metadata = status.isSuccess() ? new Metadata(dir.getName()) : null;
        return new PendingResult<MetadataResult>(new MetadataResult() {
            @Override
            public Metadata getMetadata() {
                return metadata;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    static boolean isValidTitle(String title) {
        // Titles containing a slash are rejected here, though Drive accepts them.
        return title != null && !title.trim().isEmpty() && !title.contains("/")
                && !title.equals(".") && !title.equals("..");
    }

    public interface DriveFolderResult extends Result {

        DriveFolder getDriveFolder();
    }

    private static final class FolderResult implements DriveFolderResult {

        private final Status status;
        private final DriveFolder folder;

        FolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
