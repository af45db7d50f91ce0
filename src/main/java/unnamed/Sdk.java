/*
 * Gives every caller the same AndroidLogger, created once when the class loads.
 */
package unnamed;

final class Sdk {

    private static final Logger LOGGER = new AndroidLogger();

    static Logger getLogger() {
        return LOGGER;
    }
}
