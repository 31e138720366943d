package seltato;

/** Reports whether a card is connected; the authenticator and the connector cards answer it. */
public interface AuthenticatorCallbacks {

	boolean isConnected();
}
