package seltato;

/** The connection to the card in the reader. */
public class CardConnection {

	private final CardChannel channel = new CardChannel();
	private final CardReader reader;

	public CardConnection(CardReader reader) {
		this.reader = reader;
		channel.setTransport(reader);
	}

	CardReader getReader() {
		return reader;
	}

	/** Sends an APDU to the card; returns the response data and SW1 SW2. */
	public byte[] transmit(byte[] apdu) throws AuthException {
		return channel.transmit(apdu, (byte) 0);
	}

	/** Reads the card's 4-byte image ID with GET DATA (tag DF 20). */
	public byte[] readImageId() throws AuthException {
		byte[] resp = transmit(new byte[] { 0x00, (byte) 0xCA, (byte) 0xDF, 0x20, 0x04 });
		if (resp.length != 6 || resp[4] != (byte) 0x90 || resp[5] != 0)
			throw new AuthException("Image ID cannot be read: " + HexUtil.toHex(resp));
		return new byte[] { resp[0], resp[1], resp[2], resp[3] };
	}
}
