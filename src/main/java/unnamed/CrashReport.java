/*
 * Describes a crash report: its file or files, file name, report id, custom parameters, type and
 * removal.
 */
package unnamed;

import java.io.File;
import java.util.Map;

interface CrashReport {

    File getFile();

    File[] getFiles();

    String getFileName();

    String getReportId();

    Map<String, String> getCustomParameters();

    void remove();

    int getType();

    final class Type {
        static final int FILE = 0;
    }
}
