package seltato;

/** A TLS alert or protocol failure. */
public class TlsException extends Exception {

	public TlsException(String msg) {
		super(msg);
	}
}
