package seltato;

/** A page of the program window, shown by name. */
public class Page {

	/**
	 * Shows the named page of the connection's program window.
	 * @param show false: nothing is shown
	 * @param verify unused by this page
	 */
	public void handle(SeltaToConnection connection, boolean show, String pageName, boolean verify) throws AuthException {
		if (show)
			connection.getOwner().getProcessManager().showPage(pageName);
	}
}
