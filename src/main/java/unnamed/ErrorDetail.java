/*
 * Pairs a result code with a message; isSuccess and isFailure read only the code, and toString
 * gives e.g. "Success (response: 0)".
 */
package unnamed;

/**
 * The outcome of a billing operation: code 0 is success.
 */
public class ErrorDetail {

    public int code;
    public String message;

    public ErrorDetail(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + code + ")";
    }
}
