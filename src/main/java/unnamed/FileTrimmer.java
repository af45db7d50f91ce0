package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

// Deletes files from a directory, in comparator order, until at most the given number remain
// Allows filtering of files in target directory
final class FileTrimmer {

    private static final FilenameFilter ACCEPT_ALL = new FilenameFilter() {
        @Override
        public final boolean accept(File file, String name) {
            return true;
        }
    };

    static int trimFiles(File directory, int maxFiles, Comparator<File> comparator) {
        return trimFilesFiltered(directory, ACCEPT_ALL, maxFiles, comparator);
    }

    static int trimFilesFiltered(File directory, FilenameFilter filenameFilter, int maxFiles, Comparator<File> comparator) {
        File[] listFiles = directory.listFiles(filenameFilter);
        if (listFiles == null) {
            return 0;
        }
        int length = listFiles.length;
        Arrays.sort(listFiles, comparator);
        for (File candidate : listFiles) {
            if (length <= maxFiles) {
                break;
            }
            candidate.delete();
            length--;
        }
        return length;
    }
}
