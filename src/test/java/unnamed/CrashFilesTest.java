/*
 * Plain JUnit tests, with no Android runtime, of the crash-file helpers against a temporary
 * folder. They cover FileTrimmer's deletion of the oldest files beyond a limit, FileCrashReport's
 * id, files, headers and removal, and FileStringReader reading a whole file as UTF-8.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrashFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void trimmerKeepsTheNewestFiles() throws Exception {
        for (String name : asList("b", "d", "a", "c")) {
            // Each file's time is its name's character code times 100000 ms, for example 'a' = 97
            // gives 9,700,000, so a to d run from oldest to newest.
            tmp.newFile(name).setLastModified(name.charAt(0) * 100000L);
        }
        Comparator<File> oldestFirst = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        };
        // Keeping 2 of 4 deletes the two oldest, a and b, and returns the count deleted.
        assertEquals(2, FileTrimmer.trimFiles(tmp.getRoot(), 2, oldestFirst));
        assertEquals(new HashSet<>(asList("c", "d")), new HashSet<>(asList(tmp.getRoot().list())));
        // A folder that does not exist gives 0 deletions instead of an error.
        assertEquals(0, FileTrimmer.trimFiles(new File(tmp.getRoot(), "none"), 1, oldestFirst));
    }

    @Test
    public void fileReportNamesAndRemovesItsFile() throws Exception {
        File empty = tmp.newFile("r-1.cls");
        File full = tmp.newFile("r-2.cls");
        Files.write(full.toPath(), new byte[]{1});
        Map<String, String> headers = Collections.singletonMap("k", "v");
        // Headers given to the constructor are returned as the report's custom parameters.
        assertEquals(headers, new FileCrashReport(full, headers).getCustomParameters());

        FileCrashReport report = new FileCrashReport(empty);
        // The report id is the file name without its extension.
        assertEquals("r-1", report.getReportId());
        assertEquals(asList(empty), asList(report.getFiles()));
        // A report on an empty file gets ReportHeaders.EMPTY_FILE as its parameters.
        assertEquals(ReportHeaders.EMPTY_FILE, report.getCustomParameters());
        report.remove();
        assertFalse(empty.exists());
    }

    @Test
    public void stringReaderReadsTheWholeFile() throws Exception {
        // 2000 lines of "zoë" joined by newlines make 7999 characters, or 9999 bytes in UTF-8,
        // since "ë" takes two bytes. The whole text must come back unchanged, and an empty file
        // gives an empty string.
        String text = String.join("\n", Collections.nCopies(2000, "zoë"));
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        assertEquals(text, new FileStringReader().read(file));
        assertEquals("", new FileStringReader().read(tmp.newFile()));
    }
}
