/*
 * Wraps one report file as a CrashReport of type FILE, exposing it as a one-element array, by
 * name, and by an id cut from the name. Custom parameters are copied at construction and handed
 * out read-only, with the EMPTY_FILE headers merged in when the file was empty. remove deletes the
 * file.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Crash report data held on a File */
final class FileCrashReport implements CrashReport {

    private final Map<String, String> customParameters;
    private final File reportFile;
    private final File[] reportFiles;

    public FileCrashReport(File file) {
        this(file, Collections.<String, String>emptyMap());
    }

    /**
     * The caller's map is copied, so later changes to it do not reach this report; the empty-file
     * check runs only once, here.
     */
    public FileCrashReport(File file, Map<String, String> map) {
        this.reportFile = file;
        this.reportFiles = new File[]{this.reportFile};
        this.customParameters = new HashMap<>(map);
        if (this.reportFile.length() == 0) {
            this.customParameters.putAll(ReportHeaders.EMPTY_FILE);
        }
    }

    @Override
    public File getFile() {
        return this.reportFile;
    }

    @Override
    public File[] getFiles() {
        return this.reportFiles;
    }

    @Override
    public String getFileName() {
        return this.reportFile.getName();
    }

    @Override
    public String getReportId() {
        String name = this.reportFile.getName();
        // Cuts the name at the last character with code 46; a name without one makes lastIndexOf
        // return -1 and substring throw.
        return name.substring(0, name.lastIndexOf(46));
    }

    @Override
    public Map<String, String> getCustomParameters() {
        // Read-only view over the internal copy, so callers cannot add parameters through it.
        return Collections.unmodifiableMap(this.customParameters);
    }

    @Override
    public void remove() {
        Sdk.getLogger();
        new StringBuilder("Removing report at ").append(this.reportFile.getPath());
        this.reportFile.delete();
    }

    @Override
    public int getType() {
        return CrashReport.Type.FILE;
    }
}
