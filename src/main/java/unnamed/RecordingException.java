/*
 * Checked exception carrying an ErrorDetail with a code and a message. That message becomes the
 * exception's own message, and an optional cause is chained.
 */
package unnamed;

/**
 * 
 * 
 *         Exception carrying an error detail (code and message).
 */
public final class RecordingException extends Exception {

	ErrorDetail error;

	private RecordingException(ErrorDetail error) {

		this(error, null);
	}

	public RecordingException(int code, String message) {

		this(new ErrorDetail(code, message));

	}

	private RecordingException(ErrorDetail error, Exception e) {

		super(error.message, e);

		this.error = error;
	}

	public RecordingException(int code, String message,
			Exception e) {

		this(new ErrorDetail(code, message), e);

	}
	

}
