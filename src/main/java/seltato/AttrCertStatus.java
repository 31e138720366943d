package seltato;

/** A certificate status from an outside source: an error when revoked or invalid, and a detail. */
public class AttrCertStatus {

	private final String error;
	private final String detail;

	public AttrCertStatus(String error, String detail) {
		this.error = error;
		this.detail = detail;
	}

	/** null when the certificate is good. */
	public String getError() {
		return error;
	}

	public String getDetail() {
		return detail;
	}
}
