/*
 * Helpers for reading a whole stream as UTF-8 text and for closing without throwing.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

final class StreamUtils {

    static String streamToString(InputStream stream) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream;
        // an empty stream has no token, which is why the result falls back to an empty string.
        Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            // A null closeable is skipped, and an IOException from close is swallowed.
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
