/*
 * Declares a credential dialog: getInput returns the entry or throws AuthException, plus lifecycle
 * calls.
 */
package seltato;

public interface CredentialDialog {

	public abstract String getInput() throws AuthException;

	public abstract void reset();

	public abstract void confirm();

	public abstract void cancel();

	public abstract void validate();

	public abstract void show();

	public abstract void dispose();

}
