package seltato;

/** Creates the program's components: image buttons as FontFactory does, and text buttons. */
public class ComponentFactory extends FontFactory {

	public ComponentFactory(BaseAuthenticator authenticator) {
		super(authenticator);
	}

	/** A text button of the given width. */
	public ButtonComponent createButton(String label, int width) {
		return createButton(null, null, label, width);
	}
}
