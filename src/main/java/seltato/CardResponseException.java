package seltato;

/** A card answered with a status word other than 90 00. */
public class CardResponseException extends AuthException {

	public CardResponseException(byte sw1, byte sw2, String msg) {
		super(msg + " (" + HexUtil.toHex(new byte[] { sw1, sw2 }) + ")");
	}
}
