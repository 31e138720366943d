package seltato;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A card in the local reader, driven by ISO 7816-4 APDUs: selection, certificate files, PIN,
 * signatures (MSE SET and PSO COMPUTE DIGITAL SIGNATURE) and decryption (PSO DECIPHER).
 */
public abstract class BaseCard extends ConnectionState implements SignatureCapable, DecryptionCapable, PinCapable {

	/** DigestInfo prefix of SHA-256. */
	static final byte[] SHA256_PREFIX = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02,
			0x01, 0x05, 0x00, 0x04, 0x20 };

	/** Key and certificate files: authentication key, signature and encryption certificates. */
	static final int AUTH_KEY = 0x81, SIGNATURE_KEY = 0x84, AUTH_CERT = 0xC500, SIGNATURE_CERT = 0xC000, ENCRYPTION_CERT = 0xC200;

	/** 0 nothing, 1 the master file, 2 the signature application is selected. */
	protected int selectedApplication = 0;

	private final int pinRef;
	private final boolean extendedLength;

	/**
	 * @param pinRef the reference of the user PIN
	 * @param extendedLength true: PSO DECIPHER is sent as one extended-length APDU
	 */
	protected BaseCard(CardConnection conn, int pinRef, boolean extendedLength) throws CardResponseException, AuthException {
		super(conn);
		this.pinRef = pinRef;
		this.extendedLength = extendedLength;
	}

	protected abstract void selectApplication() throws CardResponseException, AuthException;

	public abstract String getName();

	public abstract String readSerialNumber();

	public abstract byte[] decrypt(byte[] encryptedData) throws CardResponseException, AuthException;

	/** Sends an APDU; returns the response data and SW1 SW2 whatever the status. */
	protected byte[] sendApdu(byte[] apdu) throws CardResponseException, AuthException {
		return connection.transmit(apdu);
	}

	/** Builds an APDU with data, in short or extended form; le &lt; 0: none. */
	static byte[] apdu(int ins, int p1, int p2, byte[] data, int le, boolean extended) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(ins);
		out.write(p1);
		out.write(p2);
		if (extended) {
			out.write(0);
			out.write(data.length >> 8);
			out.write(data.length);
			out.writeBytes(data);
			out.write(0);
			out.write(0);
		} else {
			out.write(data.length);
			out.writeBytes(data);
			if (le >= 0)
				out.write(le);
		}
		return out.toByteArray();
	}

	/** Sends the APDU and throws unless the card answers 90 00; returns the data. */
	private byte[] send(byte[] apdu, String what) throws CardResponseException, AuthException {
		return check(sendApdu(apdu), what);
	}

	/** Throws unless the response ends with 90 00; returns its data. */
	private static byte[] check(byte[] resp, String what) throws CardResponseException {
		int n = resp.length;
		if (n < 2 || resp[n - 2] != (byte) 0x90 || resp[n - 1] != 0)
			throw new CardResponseException(n < 2 ? 0 : resp[n - 2], n < 2 ? 0 : resp[n - 1], what + " failed");
		byte[] data = new byte[n - 2];
		System.arraycopy(resp, 0, data, 0, n - 2);
		return data;
	}

	protected void selectRoot() throws CardResponseException, AuthException {
		selectedApplication = 0;
		send(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00 }, "SELECT MF");
		selectedApplication = 1;
	}

	protected void prepareOperation() throws CardResponseException, AuthException {
		selectApplication();
	}

	/** PSO DECIPHER with the key: returns the plaintext. */
	protected byte[] decipher(byte[] data, int keyRef) throws CardResponseException, AuthException {
		send(apdu(0x22, 0x41, 0xB8, new byte[] { (byte) 0x84, 0x01, (byte) keyRef }, -1, false), "MSE SET decipher");
		byte[] body = new byte[data.length + 1];
		System.arraycopy(data, 0, body, 1, data.length);
		return send(apdu(0x2A, 0x80, 0x86, body, 0, extendedLength), "PSO DECIPHER");
	}

	/** Reads a certificate file of the signature application; null when the card has none. */
	byte[] readCertificate(int fid) throws CardResponseException, AuthException {
		prepareOperation();
		byte[] resp = sendApdu(new byte[] { 0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, (byte) (fid >> 8), (byte) fid });
		if (resp.length == 2 && resp[0] == 0x6A && resp[1] == (byte) 0x82)
			return null;
		check(resp, "SELECT certificate");
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		while (true) {
			int off = cert.size();
			resp = sendApdu(new byte[] { 0x00, (byte) 0xB0, (byte) (off >> 8), (byte) off, 0x00 });
			if (resp.length == 2 && resp[0] == 0x6B)
				break;
			check(resp, "READ BINARY");
			cert.write(resp, 0, resp.length - 2);
			if (resp.length - 2 < 256)
				break;
		}
		return cert.toByteArray();
	}

	public byte[] readSignatureCertificate() throws CardResponseException, AuthException {
		return readCertificate(SIGNATURE_CERT);
	}

	public byte[] readAuthCertificate() throws CardResponseException, AuthException {
		return readCertificate(AUTH_CERT);
	}

	public byte[] readEncryptionCertificate() throws CardResponseException, AuthException {
		return readCertificate(ENCRYPTION_CERT);
	}

	/** VERIFY with the PIN (ASCII digits); a wrong PIN is refused with the tries left. */
	public void verifyPin(byte[] pin) throws CardResponseException, AuthException {
		prepareOperation();
		send(apdu(0x20, 0x00, pinRef, pin, -1, false), "PIN verification");
	}

	/**
	 * Asks for the PIN in the dialog, again while it is shorter or longer than the card allows, and
	 * verifies it; cancelling throws AuthException code 9.
	 */
	public void verifyPinSecure(CredentialDialog dialog) throws CardResponseException, AuthException {
		try {
			String pin;
			do {
				dialog.reset();
				dialog.show();
				pin = dialog.getInput();
			} while (pin.length() < getPinMinLength() || pin.length() > getPinMaxLength());
			verifyPin(pin.getBytes(StandardCharsets.US_ASCII));
		} finally {
			dialog.dispose();
		}
	}

	public byte[] sign(byte[] toSign) throws CardResponseException, AuthException {
		MessageDigest sha256 = new MessageDigest("SHA-256");
		sha256.update(toSign);
		return signLimited(sha256.digest(), SHA256_PREFIX, AUTH_KEY, true);
	}

	/** @param hasher unused: the hash is given; @param securedHash unused */
	public byte[] signQualifiedWithHash(byte[] hash, byte[] expAlgId, Digest hasher, boolean usePKCS1_15, byte[] securedHash)
			throws CardResponseException, AuthException {
		return signLimited(hash, expAlgId, SIGNATURE_KEY, usePKCS1_15);
	}

	/** @param preamble the DigestInfo prefix of the digester's algorithm */
	public byte[] signQualifiedWithPinEntry(byte[] toSign, byte[] preamble, Digest digester, boolean usePKCS1_15, CredentialDialog dialog)
			throws CardResponseException, AuthException {
		verifyPinSecure(dialog);
		digester.reset();
		digester.update(toSign);
		return signLimited(digester.doFinal(), preamble, SIGNATURE_KEY, usePKCS1_15);
	}

	public int getPinMinLength() {
		return 6;
	}

	public int getPinMaxLength() {
		return 8;
	}

	public String getDescription() {
		return getName();
	}

	public String getTerminalName() {
		return connection.getReader().getTerminalName();
	}

	/**
	 * Signs a hash with the key: MSE SET, then PSO COMPUTE DIGITAL SIGNATURE over the DigestInfo
	 * (digestAlgId followed by the hash).
	 */
	protected byte[] signLimited(byte[] toSign, byte[] digestAlgId, int keyId, boolean usePKCS1_15)
			throws CardResponseException, AuthException {
		prepareOperation();
		send(apdu(0x22, 0x41, 0xB6, new byte[] { (byte) 0x84, 0x01, (byte) keyId, (byte) 0x80, 0x01, (byte) (usePKCS1_15 ? 0x12 : 0x15) },
				-1, false), "MSE SET signature");
		byte[] digestInfo = new byte[digestAlgId.length + toSign.length];
		System.arraycopy(digestAlgId, 0, digestInfo, 0, digestAlgId.length);
		System.arraycopy(toSign, 0, digestInfo, digestAlgId.length, toSign.length);
		return send(apdu(0x2A, 0x9E, 0x9A, digestInfo, 0, false), "PSO COMPUTE DIGITAL SIGNATURE");
	}
}
