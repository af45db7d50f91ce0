/*
 * Uploads the file named by App.lastFilename to the root of the linked Dropbox on a background
 * thread, replacing any file there with the same name. It then reports success or failure to a
 * callback on the main thread. The background step records errors in error, and onPostExecute
 * reads that field.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.welretix.digitalrecorder.App;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxUploadTask extends AsyncTask<Void, Void, FileMetadata> {
  public interface UploadCallback {
    void onSuccess();
    void onFailure();
  }
  private static final String TAG = "dh";

  private final DbxClientV2 client;
  private final UploadCallback callback;
  private final Context context;
  private Exception error;

  public DropboxUploadTask(Context c, DbxClientV2 client, UploadCallback callback) {
    this.context = c;
    this.client = client;
    this.callback = callback;
  }


  @Override
  protected FileMetadata doInBackground(Void... params) {
    return uploadFile();
  }

  @Override
  protected void onPostExecute(FileMetadata result) {
    super.onPostExecute(result);
    // A stored exception and a null result both count as failure; only non-null metadata reaches
    // onSuccess.
    if (error != null) {
      callback.onFailure();
    } else if (result == null) {
      callback.onFailure();
    } else {
      callback.onSuccess();
    }
  }

  private FileMetadata uploadFile() {
    // Only the file name is kept for the remote path, so a local /sdcard/Rec/a.mp3 becomes /a.mp3.
    File localFile = new File(App.lastFilename);
    String fileName = localFile.getName();
    try {
      FileInputStream inputStream = new FileInputStream(localFile);
      return client.files().uploadBuilder("/" + fileName)
          .withMode(WriteMode.OVERWRITE)
          .uploadAndFinish(inputStream);
    } catch (DbxException|IOException e) {
      error = e;
      return null;
    }
  }
}
