package seltato;

import java.util.Vector;

/**
 * The result of a signature verification: the return code, the messages, details and events in
 * order, the signer's OCSP result, the trust level and the failure text.
 */
public class VerifyResult {

	private final int returnCode;
	private final Vector messages, details, events;
	private final OcspResult signerOcsp;
	private final Integer trustLevel;
	private final String failureText;

	public VerifyResult(int returnCode, Vector messages, Vector details, Vector events, OcspResult signerOcsp, Integer trustLevel,
			String failureText) {
		this.returnCode = returnCode;
		this.messages = messages;
		this.details = details;
		this.events = events;
		this.signerOcsp = signerOcsp;
		this.trustLevel = trustLevel;
		this.failureText = failureText;
	}

	/** 1 valid and trusted, 3 valid, 2 invalid, -4 content changed, 7 revoked, 10 wrong algorithm, ... */
	public int getReturnCode() {
		return returnCode;
	}

	public Vector getMessages() {
		return messages;
	}

	/** The ValidationEvents in order. */
	public Vector getEvents() {
		return events;
	}

	public Vector getDetails() {
		return details;
	}

	public OcspResult getSignerOcsp() {
		return signerOcsp;
	}

	public Integer getTrustLevel() {
		return trustLevel;
	}

	public String getFailureText() {
		return failureText;
	}
}
