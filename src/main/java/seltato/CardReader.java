package seltato;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * The card terminal, in the shape of CT-API's CT_data, over the default javax.smartcardio
 * terminal factory: the first terminal with a card is used.
 */
public class CardReader {

	/** CT-API errors: invalid parameter, terminal error, transmission error. */
	static final int ERR_INVALID = -1, ERR_CT = -8, ERR_TRANS = -10;

	private Card card;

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

	/** @throws AuthException for a negative CT-API status */
	public static void checkStatus(int rc) throws AuthException {
		if (rc < 0)
			throw new AuthException("Card terminal error " + rc);
	}
}
