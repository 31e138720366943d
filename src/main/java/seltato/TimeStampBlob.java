package seltato;

/** An encoded RFC 3161 time-stamp token taken from a signature. */
public class TimeStampBlob {

	final byte[] token;

	public TimeStampBlob(byte[] token) {
		this.token = token;
	}
}
