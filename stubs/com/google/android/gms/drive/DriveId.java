// Stand-in for Google Drive's DriveId: names a folder of the stand-in Drive by its path under the
// root directory ("" is the root), and encodes to and from a string.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DriveId implements Parcelable {

    private static final String PREFIX = "DriveId:";

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };

    private final String path;

    DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    public DriveFolder asDriveFolder() {
        // Wraps any id without checking its type, whereas Play services' asDriveFolder throws for
        // an id known to name a file.
        return new DriveFolder(this);
    }

    DriveId child(String title) {
        return new DriveId(path.isEmpty() ? title : path + "/" + title);
    }

    File getFile(Context context) {
        return new File(Drive.getRootDirectory(context), path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
