package seltato;

/** A cipher or MAC could not be set up or used. */
public class CryptoException extends Exception {

	public CryptoException(String msg) {
		super(msg);
	}
}
