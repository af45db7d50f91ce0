/*
 * Fetches the signed-in Dropbox account on a background thread and passes it to a callback on the
 * main thread. fetchAccount stores any DbxException in error, and onPostExecute picks the failure
 * or success callback from that field.
 */
package unnamed;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public final class DropboxAccountTask extends AsyncTask<Void, Void, FullAccount>  {
  public interface AccountCallback {
    void onAccountLoaded(FullAccount account);
    void onAccountFailed();
  }

  private final DbxClientV2 client;
  private final AccountCallback callback;
  private Exception error;

  public DropboxAccountTask(DbxClientV2 client, AccountCallback callback) {
    this.client = client;
    this.callback = callback;
  }


  @Override
  protected final FullAccount doInBackground(Void... params) {
    return fetchAccount();
  }

  @Override
  protected final void onPostExecute(FullAccount account) {
    super.onPostExecute(account);
    // Decides by the stored error, not by the result, so a null account without an error still
    // reaches onAccountLoaded.
    if (error != null) {
      callback.onAccountFailed();
    } else {
      callback.onAccountLoaded(account);
    }
  }

  private FullAccount fetchAccount() {
    try {
      return client.users().getCurrentAccount();
    } catch (DbxException e) {
      error = e;
      return null;
    }
  }
}
