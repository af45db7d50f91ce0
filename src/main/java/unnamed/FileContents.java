/*
 * Declares a reader that turns a file into a string, possibly throwing FileNotFoundException.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;

final class FileContents {

    interface Reader {
        String read(File file) throws FileNotFoundException;
    }
}
