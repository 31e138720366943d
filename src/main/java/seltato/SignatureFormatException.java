package seltato;

/** A signature uses an unsupported or weak algorithm. */
public class SignatureFormatException extends Exception {

	public SignatureFormatException(String msg) {
		super(msg);
	}
}
