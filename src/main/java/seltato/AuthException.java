package seltato;

/**
 * An authentication, card or protocol failure, with an error code (0 when none is given;
 * 9 means the user cancelled).
 */
public class AuthException extends Exception {

	private final int code;

	public AuthException(String msg) {
		this(0, msg);
	}

	public AuthException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
