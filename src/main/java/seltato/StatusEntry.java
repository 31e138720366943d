package seltato;

import java.util.Date;

/** A validation event of the OCSP check. */
public class StatusEntry extends ValidationEvent {

	public StatusEntry(int code) {
		super(code);
	}

	public StatusEntry(int code, Date date) {
		super(code, date);
	}
}
