package seltato;

/** The signature could not be read at all; the text says why. */
public class VerifyFailure extends Exception {

	public VerifyFailure(String text) {
		super(text);
	}

	public String getFailureText() {
		return getMessage();
	}
}
