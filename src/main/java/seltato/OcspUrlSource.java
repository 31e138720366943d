package seltato;

/** The OCSP URL configured for an issuer, used when a certificate names none. */
public class OcspUrlSource {

	private final String url;

	public OcspUrlSource(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
