package unnamed;

import java.io.File;
import java.io.FileNotFoundException;

/** The log kept for the current session, in a file */
final class SessionLogManager {

    final SessionLog currentLog;

    SessionLogManager(File logFile) {
        this.currentLog = new SessionLog(logFile);
    }

    void clearLog() {
        this.currentLog.file.delete();
    }

    static final class SessionLog {
        private final File file;

        SessionLog(File file) {
            this.file = file;
        }

        /** The log's bytes, null when nothing was logged. */
        ProtoBytes getLogBytes() {
            if (this.file.length() == 0) {
                return null;
            }
            try {
                return ProtoBytes.fromUtf8(new FileStringReader().read(this.file));
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }
}
