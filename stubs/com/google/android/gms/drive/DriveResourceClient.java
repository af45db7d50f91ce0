// Stand-in for Google Drive's DriveResourceClient: createFile() writes the contents into the folder's
// directory under the title given.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DriveResourceClient {

    private final Context context;

    DriveResourceClient(Context context) {
        this.context = context;
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents());
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        File dir = parent.getDriveId().getFile(context);
        if (!dir.isDirectory()) {
            return Tasks.forException(new FileNotFoundException("No such Drive folder: " + parent.getDriveId()));
        }
        if (!DriveFolder.isValidTitle(changeSet.title)) {
            return Tasks.forException(new IllegalArgumentException("Invalid title: " + changeSet.title));
        }
        File file = new File(dir, changeSet.title);
        try {
            // A file with the same title is overwritten, whereas Drive would add a second file
            // with that title.
            FileOutputStream out = new FileOutputStream(file);
            try {
                contents.bytes.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new DriveFile(file));
    }
}
