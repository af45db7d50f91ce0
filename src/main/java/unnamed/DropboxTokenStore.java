/*
 * Keeps one shared Dropbox client for the process; init and setAccessToken both rebuild it, and
 * getClient returns null until a non-null token is set.
 */
package unnamed;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxTokenStore {
    /** The requests' settings; their HttpRequestor is the SDK's own unless pointed elsewhere. */
    public static DbxRequestConfig requestConfig = new DbxRequestConfig("DigitalRecorder");
    private static DbxClientV2 client;

    public static void init(String accessToken) {
        setAccessToken(accessToken);
    }

    public static void setAccessToken(String accessToken) {
        // A null token clears the client; requestConfig is read only here, so changing it affects
        // only clients built afterwards.
        client = accessToken == null ? null : new DbxClientV2(requestConfig, accessToken);
    }

    public static DbxClientV2 getClient() {
        return client;
    }
}
