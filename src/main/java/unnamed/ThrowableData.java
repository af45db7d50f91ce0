/*
 * Captures a throwable's class name, localized message and transformed stack trace, then does the
 * same for its cause. The result is a linked chain that ReportEncoder walks when writing reports.
 */
package unnamed;

/** Snapshot of a throwable and its chain of causes */
final class ThrowableData {
    public final String className;
    public final ThrowableData cause;
    public final String message;
    public final StackTraceElement[] stackTrace;

    public ThrowableData(Throwable throwable, StackTraceTransformer transformer) {
        this.message = throwable.getLocalizedMessage();
        this.className = throwable.getClass().getName();
        this.stackTrace = transformer.transform(throwable.getStackTrace());
        Throwable cause = throwable.getCause();
        // Recursion runs until getCause returns null with no depth limit; ReportEncoder truncates
        // only when writing.
        this.cause = cause != null ? new ThrowableData(cause, transformer) : null;
    }
}
