package seltato;

/** The content of a document and its digest, computed when first needed. */
public class DocumentDigest {

	private final byte[] data;
	private byte[] digest;

	/** @param digest the digest of the data, or null */
	public DocumentDigest(byte[] data, byte[] digest) {
		this.data = data;
		this.digest = digest;
	}

	public byte[] getData() {
		return data;
	}

	/** The digest, or null when none is known yet. */
	public byte[] getBytes() {
		return digest;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}
}
