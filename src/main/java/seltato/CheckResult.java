package seltato;

import java.util.Date;
import java.util.Vector;

/** The outcome of a revocation check: status 0 good, 1 revoked, 2 unknown, else the error code. */
public class CheckResult {

	private Vector<String> messages;
	protected Vector<StatusEntry> statusEntries = new Vector<StatusEntry>();
	private Date checkDate;
	private int status;
	private boolean revoked;
	private Date revocationTime;
	private int revocationReason = -1;
	private byte[] responseInfo;
	private byte[] verifiedResponse;

	/** Keeps the reference: the checker adds its messages later. */
	public void addMessages(Vector<String> messages) {
		this.messages = messages;
	}

	public Vector<String> getMessages() {
		return messages;
	}

	/** The date the status is checked for; null means now. */
	public void setDate(Date checkDate) {
		this.checkDate = checkDate;
	}

	public Date getCheckDate() {
		return checkDate;
	}

	public Vector<StatusEntry> getStatusEntries() {
		return statusEntries;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setRevoked(boolean revoked) {
		this.revoked = revoked;
	}

	public boolean isRevoked() {
		return revoked;
	}

	public void setRevocationTime(Date revocationTime) {
		this.revocationTime = revocationTime;
	}

	public void setRevocationReason(int revocationReason) {
		this.revocationReason = revocationReason;
	}

	public void setResponseInfo(byte[] responseInfo) {
		this.responseInfo = responseInfo;
	}

	public void setVerifiedResponse(byte[] verifiedResponse) {
		this.verifiedResponse = verifiedResponse;
	}
}
