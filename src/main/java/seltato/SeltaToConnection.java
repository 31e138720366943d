package seltato;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The card session of the authenticator: finds the card in the reader, reads its certificates,
 * asks for the PIN, signs and decrypts, and runs the login with the owner.
 */
public class SeltaToConnection {

	private final SecAuthenticator2 owner;
	private final Page page = new Page();
	private final SecureRandom random = new SecureRandom();
	private ConnectionState card;
	private boolean pinVerified;
	private String sessionValue;
	private StatusListener listener;

	public SeltaToConnection(SecAuthenticator2 owner) {
		this.owner = owner;
	}

	SecAuthenticator2 getOwner() {
		return owner;
	}

	/** The SecSign ID used last, from the data folder, or null. */
	public static String resolveSecSignId(String dataDir) throws IOException {
		File file = new File(dataDir, "seltaToPrevSecSignID.txt");
		return file.exists() ? new String(FileUtil.read(file), StandardCharsets.UTF_8) : null;
	}

	/** Reports the login's status texts to the listener from now on. */
	public void process(StatusListener listener) {
		this.listener = listener;
	}

	private void status(String text) {
		Logger.info(text);
		if (listener != null)
			listener.status(text);
	}

	/**
	 * The card in use, found at the first call: the first card at the Konnektor when it is
	 * enabled, else the card in the local reader.
	 */
	public ConnectionState getConnectionState() throws AuthException {
		if (card == null) {
			status("Die Karte wird gelesen.");
			if (owner.getCardReader().isConnectorEnabled()) {
				SmartCard[] cards = getSmartCards();
				if (cards.length == 0)
					throw new AuthException("No card in the card terminals of the Konnektor.");
				card = new ConnectorCard(cards[0]);
			} else {
				card = Starcos35Card.createForImage(new CardConnection(owner.getCardReader()));
			}
			status(card.getDescription() + ", " + card.getTerminalName());
			pinVerified = false;
		}
		return card;
	}

	/** True when a card can be used. */
	public boolean isReady() {
		try {
			getConnectionState();
			return true;
		} catch (AuthException e) {
			return false;
		}
	}

	public boolean isConnected() {
		return card != null;
	}

	/** Forgets the card and its PIN verification; the next use finds the card again. */
	public void release() {
		card = null;
		pinVerified = false;
	}

	public void close() {
		release();
	}

	/** Logs in at the SecRouter with the card's certificate; the session cookie becomes the session value. */
	public void login(Options options, boolean straightLogin, String secSignId, boolean userChanged, boolean showUserChangedMessage,
			boolean getUserChangedStatus, boolean useLastUsedSecSignId, boolean verifyPage, String checkUrl, Result result, Session session,
			PageHandler pageHandler) throws AuthException, IOException {
		sessionValue = owner.authenticate(secSignId, verifyPage);
		status(sessionValue == null ? "Keine Sitzung erhalten." : "Angemeldet.");
	}

	/** Shows the named page (contexts), then logs in. */
	public void loginWithPage(Page page, String contexts, Session session, PageHandler pageHandler) throws AuthException, IOException {
		page.handle(this, true, contexts, false);
		login(null, true, null, false, true, true, false, false, null, null, session, pageHandler);
	}

	/** The session cookie of the last login, or null. */
	public String getSessionValue() {
		return sessionValue;
	}

	/** The page handle of the program window (the connection has one). */
	public Page getPage(int index) {
		return page;
	}

	/** The cards at the gematik Konnektor; none when it is not enabled. */
	public SmartCard[] getSmartCards() throws AuthException {
		if (!owner.getCardReader().isConnectorEnabled())
			return new SmartCard[0];
		try {
			return new ConnectorService(owner.getCardReader()).getCards();
		} catch (Exception e) {
			throw new AuthException("The cards of the Konnektor cannot be listed: " + e.getMessage());
		}
	}

	public CardReader getSmartCard() {
		return owner.getCardReader();
	}

	public Random getRandom() {
		return random;
	}

	private static X509Cert certificate(byte[] der) throws AuthException {
		if (der == null)
			throw new AuthException("The card holds no such certificate.");
		try {
			return new X509Cert(der);
		} catch (Exception e) {
			throw new AuthException("The card's certificate cannot be read: " + e.getMessage());
		}
	}

	/** The card's authentication certificate. */
	public X509Cert getCertificate() throws AuthException {
		return certificate(((SignatureCapable) getConnectionState()).readAuthCertificate());
	}

	/** The card's encryption certificate. */
	public X509Cert getCardCertificate() throws AuthException {
		return certificate(((DecryptionCapable) getConnectionState()).readEncryptionCertificate());
	}

	/**
	 * Asks for the PIN once per card, and again when a card's signatures per PIN are used up; a
	 * card at the Konnektor has it typed at its terminal.
	 */
	private void verifyPin() throws AuthException {
		ConnectionState state = getConnectionState();
		if (pinVerified && state.getMaxAttempts() > 0)
			return;
		status("Bitte die PIN eingeben.");
		if (state instanceof ConnectorCard)
			((ConnectorCard) state).verifyPinEntry(null);
		else
			((BaseCard) state).verifyPinSecure(new PinDialog(owner.getWindow(), "PIN der Karte:"));
		pinVerified = true;
	}

	/**
	 * Signs with the card's authentication key, asking for the PIN first.
	 * @param verifyPage unused: the program shows no page to check the data
	 */
	public byte[] sign(byte[] data, boolean verifyPage) throws AuthException {
		verifyPin();
		return ((SignatureCapable) getConnectionState()).sign(data);
	}

	/**
	 * Decrypts a wrapped key with the card (RSA), or returns the ECDH shared secret for an
	 * ephemeral public point.
	 * @param waitForPin true: asks for the PIN first unless it was verified
	 */
	public byte[] decryptKey(byte[] data, boolean waitForPin) throws AuthException {
		if (waitForPin)
			verifyPin();
		return ((DecryptionCapable) getConnectionState()).decrypt(data);
	}
}
