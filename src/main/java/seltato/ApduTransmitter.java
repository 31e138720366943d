package seltato;

/** Sends an APDU and returns the response data followed by SW1 SW2. */
public interface ApduTransmitter {

	/** @param dad the destination: 0 the card, 1 the terminal */
	byte[] transmit(byte[] cmd, byte dad) throws AuthException;
}
