package seltato;

/** The body of an HTTP reply. */
public class HttpReply {

	private final byte[] body;

	public HttpReply(byte[] body) {
		this.body = body;
	}

	public byte[] getBytes() {
		return body;
	}

	public byte[] getContent() {
		return body;
	}
}
