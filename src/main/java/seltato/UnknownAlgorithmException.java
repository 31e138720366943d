package seltato;

/** An algorithm OID that the program does not know. */
public class UnknownAlgorithmException extends Exception {

	public UnknownAlgorithmException(String msg) {
		super(msg);
	}
}
