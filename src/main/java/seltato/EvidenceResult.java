package seltato;

import java.util.Date;

/** The result of one evidence record: valid or the error, and the date of its first archive time stamp. */
public class EvidenceResult {

	private final boolean valid;
	private final Date archiveDate;
	private final String error;

	EvidenceResult(boolean valid, Date archiveDate, String error) {
		this.valid = valid;
		this.archiveDate = archiveDate;
		this.error = error;
	}

	public boolean isValid() {
		return valid;
	}

	public Date getArchiveDate() {
		return archiveDate;
	}

	public String getError() {
		return error;
	}
}
