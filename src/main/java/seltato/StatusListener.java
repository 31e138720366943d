package seltato;

/** Receives the status texts of the login, e.g. for the status page. */
public interface StatusListener {

	void status(String text);
}
