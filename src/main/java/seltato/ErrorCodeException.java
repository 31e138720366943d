package seltato;

/** A failure with the result code it stands for. */
public class ErrorCodeException extends Exception {

	private final int code;

	public ErrorCodeException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
