// Stand-in for Google Drive's DriveFile: a file created in the stand-in Drive.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile {

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
