package seltato;

/** The card in use: a card in the local reader or a card at a connector. */
public abstract class ConnectionState {

	/** The connection to a local card; null for a card at a connector. */
	protected final CardConnection connection;

	protected ConnectionState(CardConnection connection) {
		this.connection = connection;
	}
}
