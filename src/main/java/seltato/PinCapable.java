package seltato;

/** A card protected by a PIN. */
public interface PinCapable {

	void verifyPin(byte[] pin) throws AuthException;

	int getPinMinLength();

	int getPinMaxLength();
}
