/*
 * Stand-in for a Starcos 3.5 card (a device): answers the card's ISO 7816-4 APDUs with software
 * keys. Image ID (GET DATA DF20), SELECT of the MF, the signature application and its certificate
 * files, READ BINARY, VERIFY with a retry counter, MSE SET, PSO COMPUTE DIGITAL SIGNATURE (at most
 * 100 per PIN verification on image 02 00 00 09), PSO DECIPHER (RSA; with an EC key the ECDH shared
 * secret for the ephemeral point, as ECC cards do) and GET CHALLENGE.
 */
package stubs;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

public class SimulatedStarcos {

	static final byte[] ESIGN_AID = { (byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E };

	private final byte[] imageId;
	private final byte[] pin;
	private int tries = 3;
	private boolean verified;
	private int signatures;
	private boolean inApplication;
	private byte[] ef;
	private int mseKey;
	private final Map<Integer, byte[]> files = new HashMap<>();
	private final Map<Integer, PrivateKey> keys = new HashMap<>();
	/** Every APDU the card received, in order. */
	public final List<byte[]> log = new ArrayList<>();

	/** @param imageId 02 00 00 08 (unlimited) or 02 00 00 09 (100 signatures per PIN) */
	public SimulatedStarcos(byte[] imageId, String pin) {
		this.imageId = imageId;
		this.pin = pin.getBytes();
	}

	/** Puts a private key under its reference and its certificate into a file of the application. */
	public void putKey(int keyRef, PrivateKey key, int certFid, byte[] certDer) {
		keys.put(keyRef, key);
		files.put(certFid, certDer);
	}

	/** The keys a card holds: alias, key reference and certificate file. */
	static final Object[][] KEYS = { { "auth", 0x81, 0xC500 }, { "enc", 0x82, 0xC200 }, { "sig", 0x84, 0xC000 } };

	/** A card with the keys and certificates of a PKCS#12 file (password "standin") written by StandIns. */
	public static SimulatedStarcos load(String p12, byte[] imageId, String pin) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = new java.io.FileInputStream(p12)) {
			ks.load(in, "standin".toCharArray());
		}
		SimulatedStarcos card = new SimulatedStarcos(imageId, pin);
		for (Object[] k : KEYS)
			card.putKey((Integer) k[1], (PrivateKey) ks.getKey((String) k[0], "standin".toCharArray()),
					(Integer) k[2], ks.getCertificate((String) k[0]).getEncoded());
		return card;
	}

	static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] ok(byte[] data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) 0x90;
		return r;
	}

	/** The response (data and SW1 SW2) to a command APDU. */
	public synchronized byte[] process(byte[] apdu) {
		log.add(apdu);
		int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
		byte[] data = new byte[0];
		int le = -1;
		if (apdu.length == 5) {
			le = apdu[4] & 0xff;
		} else if (apdu.length > 5) {
			boolean ext = apdu[4] == 0 && apdu.length > 7;
			int lc = ext ? ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff) : apdu[4] & 0xff;
			int off = ext ? 7 : 5;
			data = Arrays.copyOfRange(apdu, off, off + lc);
		}
		try {
			switch (ins) {
			case 0xCA:
				return p1 == 0xDF && p2 == 0x20 ? ok(imageId) : sw(0x6A88);
			case 0xA4:
				return select(p1, data);
			case 0xB0: {
				if (ef == null)
					return sw(0x6986);
				int off = (p1 << 8) | p2, n = le == 0 ? 256 : le;
				if (off >= ef.length)
					return sw(0x6B00);
				return ok(Arrays.copyOfRange(ef, off, Math.min(ef.length, off + n)));
			}
			case 0x20:
				if (tries == 0)
					return sw(0x6983);
				if (Arrays.equals(pin, data)) {
					tries = 3;
					verified = true;
					signatures = 0;
					return sw(0x9000);
				}
				verified = false;
				return --tries == 0 ? sw(0x6983) : sw(0x63C0 | tries);
			case 0x22:
				mseKey = data.length >= 3 && data[0] == (byte) 0x84 ? data[2] & 0xff : -1;
				return keys.containsKey(mseKey) ? sw(0x9000) : sw(0x6A88);
			case 0x2A:
				if (!verified || !inApplication)
					return sw(0x6982);
				if (p1 == 0x9E) {
					if (imageId[3] == 9 && signatures >= 100)
						return sw(0x6982);
					signatures++;
					Signature s = Signature.getInstance("NONEwithRSA");
					s.initSign(keys.get(mseKey));
					s.update(data);
					return ok(s.sign());
				}
				PrivateKey key = keys.get(mseKey);
				if (key instanceof ECPrivateKey) {
					// ECC cards return the ECDH shared secret for the ephemeral public point
					ECParameterSpec params = ((ECPrivateKey) key).getParams();
					int n = (data.length - 2) / 2;
					ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 2, 2 + n)),
							new BigInteger(1, Arrays.copyOfRange(data, 2 + n, data.length)));
					KeyAgreement ka = KeyAgreement.getInstance("ECDH");
					ka.init(key);
					ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, params)), true);
					return ok(ka.generateSecret());
				}
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, key);
				return ok(c.doFinal(data, 1, data.length - 1));
			case 0x84: {
				if (le > 8)
					return sw(0x6C08);
				byte[] r = new byte[le];
				new SecureRandom().nextBytes(r);
				return ok(r);
			}
			default:
				return sw(0x6D00);
			}
		} catch (Exception e) {
			return sw(0x6F00);
		}
	}

	private byte[] select(int p1, byte[] data) {
		if (p1 == 0x00 && Arrays.equals(data, new byte[] { 0x3F, 0x00 })) {
			inApplication = false;
			ef = null;
			return sw(0x9000);
		}
		if (p1 == 0x04) {
			inApplication = Arrays.equals(data, ESIGN_AID);
			return inApplication ? sw(0x9000) : sw(0x6A82);
		}
		if (p1 == 0x02 && inApplication && data.length == 2) {
			ef = files.get(((data[0] & 0xff) << 8) | (data[1] & 0xff));
			return ef == null ? sw(0x6A82) : sw(0x9000);
		}
		return sw(0x6A82);
	}
}
