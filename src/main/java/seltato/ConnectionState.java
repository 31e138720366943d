package seltato;

import java.security.SecureRandom;

/** The card in use: a card in the local reader or a card at a connector. */
public abstract class ConnectionState {

	/** The connection to a local card; null for a card at a connector. */
	protected final CardConnection connection;

	protected ConnectionState(CardConnection connection) {
		this.connection = connection;
	}

	/** The card's description for the user. */
	public abstract String getDescription();

	/** The name of the terminal that holds the card. */
	public abstract String getTerminalName();

	/** The signatures left before the PIN must be entered again. */
	public abstract int getMaxAttempts();

	public String getLabel() {
		return getDescription();
	}

	public boolean isReaderAvailable() throws AuthException {
		return connection != null;
	}

	/** The card owner's name, or null when it is not known. */
	public String getOwnerName() throws AuthException {
		return null;
	}

	public boolean isConnected() {
		return connection != null;
	}

	public byte[] generateRandom(int numBytes) throws AuthException {
		byte[] r = new byte[numBytes];
		new SecureRandom().nextBytes(r);
		return r;
	}

	/** The local card reader, or null for a card at a connector. */
	public CardReader getCardReader() {
		return connection == null ? null : connection.getReader();
	}
}
