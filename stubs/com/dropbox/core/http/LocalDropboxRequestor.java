// Stands in for Dropbox's API server (api.dropboxapi.com, content.dropboxapi.com), which cannot be reached
// from here: the SDK's HttpRequestor seam, answering users/get_current_account with the account that is
// linked, and files/upload by keeping the file in a local folder and answering with its metadata.
// Any other call, and any token but the linked one, answers an error as the server does.
package com.dropbox.core.http;

import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LocalDropboxRequestor extends HttpRequestor {

    private static String linkedToken;
    private static FullAccount linkedAccount;
    private static int revision;
    private final File folder;

    public LocalDropboxRequestor(File folder) {
        this.folder = folder;
    }

    /** Links the account that the token stands for; a null token links none. */
    public static void link(String accessToken, String displayName, String email) {
        linkedToken = accessToken;
        if (accessToken == null) {
            linkedAccount = null;
            return;
        }
        String[] parts = displayName.split(" ", 2);
        String surname = parts.length > 1 ? parts[1] : "";
        Name name = new Name(parts[0], surname, parts[0], displayName,
                parts[0].substring(0, 1) + (surname.isEmpty() ? "" : surname.substring(0, 1)));
        linkedAccount = new FullAccount(String.format("dbid:%035d", email.hashCode() & 0xffffffffL), name, email,
                true, false, "en", "https://db.tt/local", false, AccountType.BASIC, new UserRootInfo("1", "1"));
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return answer(400, "Unknown API function: GET " + url);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new Call(url, headers, true);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new Call(url, headers, false);
    }

    private final class Call extends Uploader {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final String url;
        private final Iterable<Header> headers;
        private final boolean post;

        Call(String url, Iterable<Header> headers, boolean post) {
            this.url = url;
            this.headers = headers;
            this.post = post;
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
            body.reset();
        }

        @Override
        public Response finish() throws IOException {
            return handle(post ? new URL(url).getPath() : "PUT " + url, headers, body.toByteArray());
        }
    }

    private synchronized Response handle(String route, Iterable<Header> headers, byte[] body) throws IOException {
        boolean account = route.equals("/2/users/get_current_account");
        if (!account && !route.equals("/2/files/upload")) {
            return answer(400, "Unknown API function: " + route);
        }
        if (linkedAccount == null || !("Bearer " + linkedToken).equals(header(headers, "Authorization"))) {
            return answer(401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
        }
        if (account) {
            return answer(200, linkedAccount.toString());
        }
        // Only the path is read from the argument; mode and autorename are ignored, so an upload
        // to an existing path always overwrites the file, whereas the server's default add mode
        // does not overwrite.
        String path = argPath(header(headers, "Dropbox-API-Arg"));
        if (path == null) {
            return answer(400, "Error in call to API function \"files/upload\": missing Dropbox-API-Arg path");
        }
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(body);
        } finally {
            out.close();
        }
        Date modified = new Date(file.lastModified() / 1000 * 1000);
        // The metadata carries no content hash, which the server includes for an uploaded file.
        FileMetadata metadata = FileMetadata.newBuilder(file.getName(), "id:" + Integer.toHexString(path.toLowerCase().hashCode()),
                modified, modified, String.format("%09x", ++revision), file.length())
                .withPathLower(path.toLowerCase()).withPathDisplay(path).build();
        return answer(200, metadata.toString());
    }

    private static String header(Iterable<Header> headers, String key) {
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase(key)) {
                return header.getValue();
            }
        }
        return null;
    }

    private static String argPath(String arg) throws IOException {
        if (arg == null) {
            return null;
        }
        JsonParser parser = new JsonFactory().createParser(arg);
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            if (token == JsonToken.FIELD_NAME && parser.getText().equals("path")) {
                parser.nextToken();
                return parser.getText();
            }
        }
        return null;
    }

    private static Response answer(int status, String body) {
        // Responses here carry no headers, whereas the server sends content-type and request-id
        // headers with each answer.
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
                Collections.<String, List<String>>emptyMap());
    }
}
