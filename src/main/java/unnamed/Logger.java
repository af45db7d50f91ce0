/*
 * A logging sink with a per-level check and a tagged log call.
 */
package unnamed;

interface Logger {

    boolean isLoggable(int level);

    void log(String tag, String message);
}
