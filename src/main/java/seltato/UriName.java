package seltato;

/** An access location URI, e.g. the OCSP URL of a certificate. */
public class UriName extends Extension {

	private final String uri;

	public UriName(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
