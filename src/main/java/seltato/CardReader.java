package seltato;

import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * The card terminal, in the shape of CT-API's CT_data, over the default javax.smartcardio
 * terminal factory: the first terminal with a card is used. It also holds the settings of a
 * gematik Konnektor, which replaces the local terminal when it is enabled.
 */
public class CardReader {

	/** The Konnektor settings; the certificate and key bytes are kept in Base64. */
	final Properties connector = new Properties();

	/** CT-API errors: invalid parameter, terminal error, transmission error. */
	static final int ERR_INVALID = -1, ERR_CT = -8, ERR_TRANS = -10;

	private Card card;
	private String terminalName;

	/**
	 * Sends a command to the card (dad 0) from the host (sad 2).
	 * @return the response length (data and SW1 SW2), or a negative CT-API error
	 */
	public int transmit(byte dad, byte sad, int lenc, byte[] command, int lenr, byte[] response) {
		if (dad != 0 || sad != 2)
			return ERR_INVALID;
		try {
			if (card == null) {
				List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
				if (terminals.isEmpty())
					return ERR_CT;
				card = terminals.get(0).connect("*");
				terminalName = terminals.get(0).getName();
			}
			byte[] resp = card.getBasicChannel().transmit(new CommandAPDU(command, 0, lenc)).getBytes();
			System.arraycopy(resp, 0, response, 0, Math.min(resp.length, lenr));
			return resp.length;
		} catch (Exception e) {
			Logger.warning("Card terminal: " + e);
			card = null;
			return ERR_TRANS;
		}
	}

	/** The name of the terminal of the connected card, or null. */
	String getTerminalName() {
		return terminalName;
	}

	/** @throws AuthException for a negative CT-API status */
	public static void checkStatus(int rc) throws AuthException {
		if (rc < 0)
			throw new AuthException("Card terminal error " + rc);
	}

	private void set(String key, String value) {
		if (value == null)
			connector.remove(key);
		else
			connector.setProperty(key, value);
	}

	public boolean isConnectorEnabled() {
		return Boolean.parseBoolean(connector.getProperty("enabled"));
	}

	public void setConnectorEnabled(boolean value) {
		connector.setProperty("enabled", Boolean.toString(value));
	}

	public String getConnectorUrl() {
		return connector.getProperty("url");
	}

	public void setConnectorUrl(String value) {
		set("url", value);
	}

	public String getMandantId() {
		return connector.getProperty("mandantId");
	}

	public void setMandantId(String value) {
		set("mandantId", value);
	}

	public String getUserId() {
		return connector.getProperty("userId");
	}

	public void setUserId(String value) {
		set("userId", value);
	}

	public String getWorkplaceId() {
		return connector.getProperty("workplaceId");
	}

	public void setWorkplaceId(String value) {
		set("workplaceId", value);
	}

	public String getClientSystemId() {
		return connector.getProperty("clientSystemId");
	}

	public void setClientSystemId(String value) {
		set("clientSystemId", value);
	}

	public String getBasicAuthUser() {
		return connector.getProperty("basicAuthUser");
	}

	public void setBasicAuthUser(String value) {
		set("basicAuthUser", value);
	}

	public String getBasicAuthPassword() {
		return connector.getProperty("basicAuthPassword");
	}

	public void setBasicAuthPassword(String value) {
		set("basicAuthPassword", value);
	}

	public String getClientAuthPassword() {
		return connector.getProperty("clientAuthPassword");
	}

	public void setClientAuthPassword(String value) {
		set("clientAuthPassword", value);
	}

	public byte[] getTlsCertBytes() {
		String v = connector.getProperty("tlsCert");
		return v == null ? null : Base64.getDecoder().decode(v);
	}

	public void setTlsCertBytes(byte[] value) {
		set("tlsCert", value == null ? null : Base64.getEncoder().encodeToString(value));
	}

	public byte[] getClientAuthKeyBytes() {
		String v = connector.getProperty("clientAuthKey");
		return v == null ? null : Base64.getDecoder().decode(v);
	}

	public void setClientAuthKeyBytes(byte[] value) {
		set("clientAuthKey", value == null ? null : Base64.getEncoder().encodeToString(value));
	}
}
