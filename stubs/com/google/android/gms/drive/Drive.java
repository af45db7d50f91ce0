// Stand-in for Google Drive's Drive: Google's Drive server is replaced by a folder on this machine,
// the root directory (setRootDirectory(), by default "gms-drive" in the app's files dir); its
// sub-folders are the Drive's folders and the files in them its files.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private static File rootDirectory;

    private Drive() {
    }

    /**
     * Stand-in only: the folder that holds the Drive; null for the default.
     */
    public static void setRootDirectory(File directory) {
        rootDirectory = directory;
    }

    public static File getRootDirectory(Context context) {
        if (rootDirectory != null) {
            return rootDirectory;
        }
        return new File(context.getFilesDir(), "gms-drive");
    }

    /**
     * The account is ignored here; the real Drive ties the client to it.
     */
    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context);
    }
}
