/*
 * Sends messages to the SDK's logger under one fixed tag; null becomes "null".
 */
package unnamed;

public final class ErrorLogger {

    private static final String TAG = "DigitalRecorder";

    public static void log(String message) {
        Sdk.getLogger().log(TAG, String.valueOf(message));
    }
}
