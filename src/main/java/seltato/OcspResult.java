package seltato;

import java.util.Vector;

/** The check of a certificate with an OCSP response embedded in or given for a signature. */
public class OcspResult extends CheckResult {

	private final byte[] response;

	/** @param response the DER OCSP response */
	public OcspResult(byte[] response) {
		this.response = response;
	}

	/** The status events are collected in this vector. */
	public void setEvents(Vector events) {
		statusEntries = events;
	}

	/** The messages of the check. */
	public Vector getEvents() {
		return getMessages();
	}

	/** The parsed OCSP response. */
	public OcspResponse getRequestType() throws DataParseException {
		return new OcspResponse(response);
	}

	/** True when the certificate was revoked after the check date. */
	public boolean isUnknown() {
		return isRevoked();
	}
}
