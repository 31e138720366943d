package seltato;

/** A validation event: a numeric code with an optional parameter (text, date or second code). */
public class ValidationEvent {

	private final int code;
	private final Object param;

	public ValidationEvent(int code) {
		this(code, null);
	}

	public ValidationEvent(int code, Object param) {
		this.code = code;
		this.param = param;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return param == null ? Integer.toString(code) : code + " " + param;
	}
}
