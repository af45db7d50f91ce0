/*
 * Supplies the identifier of the current session as a string.
 */
package unnamed;

interface SessionIdProvider {

    String getSessionId();
}
