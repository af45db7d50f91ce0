/*
 * Reads a whole file into a String by opening a buffered stream on its path and passing it to
 * StreamUtils.streamToString. The finally block closes the stream whether reading succeeds or
 * throws.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class FileStringReader implements FileContents.Reader {
    FileStringReader() {
    }

    @Override
    public final String read(File file) throws FileNotFoundException {
        return readFile(file.getPath());
    }

    private static String readFile(String path) throws FileNotFoundException {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(path));
            return StreamUtils.streamToString(stream);
        } finally {
            // stream is still null here if the FileInputStream constructor threw.
            StreamUtils.closeQuietly(stream);
        }
    }
}
