/*
 * Checks SecureMessaging's command wrapping and response unwrapping, in 3DES and AES, against the
 * bytes a card side computes here with javax.crypto and Bouncy Castle. The helpers cat, pad, ssc,
 * cbc, iv and mac feed cardCommand and cardResponse, which build the expected protected APDUs for
 * one counter value n. Each object from sm moves its counter by one on every wrap or unwrap, so
 * tests must pass n in call order.
 */
package seltato;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/** Checks SecureMessaging against a card side computed here with javax.crypto and Bouncy Castle. */
public class SecureMessagingTest {

	/**
	 * Shared 16-byte key: KEY[i] = 0x11*i+1, so KEY[0] is 0x01 and KEY[1] is 0x12, while KEY[15]
	 * wraps from 0x100 to 0x00 in the byte cast.
	 */
	static final byte[] KEY = new byte[16];
	static {
		for (int i = 0; i < 16; i++)
			KEY[i] = (byte) (0x11 * i + 1);
	}

	/**
	 * One CipherKey fills all three key places, and counter 41 makes the first wrap use 42, as the
	 * tests expect.
	 */
	static SecureMessaging sm(boolean aes) {
		CipherKey k = new CipherKey(aes ? "AES" : "DESede", KEY);
		return new SecureMessaging(aes, k, k, k, new MacParams(), BigInteger.valueOf(41));
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/**
	 * Padding always adds bytes: the length rounds up to the next multiple of bs above it, with
	 * 0x80 right after the data, so 5 bytes with bs 8 become 8 and 8 bytes become 16.
	 */
	static byte[] pad(byte[] d, int bs) {
		byte[] p = Arrays.copyOf(d, (d.length / bs + 1) * bs);
		p[d.length] = (byte) 0x80;
		return p;
	}

	static byte[] ssc(boolean aes, int n) {
		byte[] s = new byte[aes ? 16 : 8];
		s[s.length - 1] = (byte) n;
		return s;
	}

	static byte[] cbc(boolean aes, int mode, byte[] iv, byte[] data) throws Exception {
		// DESede needs 24 bytes, so the first 8 key bytes are appended (K1|K2|K1); a null iv
		// selects ECB instead of CBC.
		byte[] k = aes ? KEY : cat(KEY, Arrays.copyOf(KEY, 8));
		String alg = aes ? "AES" : "DESede";
		Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		if (iv == null)
			c.init(mode, new SecretKeySpec(k, alg));
		else
			c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/**
	 * AES takes its IV from encrypting the counter block in ECB; 3DES uses a zero IV.
	 */
	static byte[] iv(boolean aes, byte[] ssc) throws Exception {
		return aes ? cbc(true, Cipher.ENCRYPT_MODE, null, ssc) : new byte[8];
	}

	static byte[] mac(boolean aes, byte[] ssc, byte[] data) {
		// The counter is prefixed and the input padded here before CMAC or the ISO 9797-1
		// algorithm 3 MAC runs, and the tag is cut to 8 bytes inside DO'8E'.
		Mac m = aes ? new CMac(new AESEngine(), 128) : new ISO9797Alg3Mac(new DESEngine());
		m.init(new KeyParameter(KEY));
		byte[] in = pad(cat(ssc, data), aes ? 16 : 8), out = new byte[m.getMacSize()];
		m.update(in, 0, in.length);
		m.doFinal(out, 0);
		return cat(new byte[] { (byte) 0x8e, 8 }, Arrays.copyOf(out, 8));
	}

	/** What the card expects for header, body and Le (-1: none). */
	static byte[] cardCommand(boolean aes, int n, byte[] header, byte[] body, boolean enc, int le) throws Exception {
		byte[] ssc = ssc(aes, n), dos = new byte[0];
		header = header.clone();
		header[0] |= 0x0c;
		if (body != null) {
			// Encrypted bodies go into DO'87' behind a 0x01 padding-indicator byte, plain ones
			// into DO'81'; lengths always use the 0x82 two-byte form, so 300 bytes give 81 82 01
			// 2C.
			byte[] v = enc ? cat(new byte[] { 1 }, cbc(aes, Cipher.ENCRYPT_MODE, iv(aes, ssc), pad(body, aes ? 16 : 8))) : body;
			dos = cat(new byte[] { (byte) (enc ? 0x87 : 0x81), (byte) 0x82, (byte) (v.length >> 8), (byte) v.length }, v);
		}
		if (le >= 0)
			dos = cat(dos, new byte[] { (byte) 0x97, 2, (byte) (le >> 8), (byte) le });
		byte[] m = mac(aes, ssc, cat(pad(header, aes ? 16 : 8), dos));
		int lc = dos.length + m.length;
		// Always extended length: Lc as 00 plus two bytes, Le as two zero bytes. A 5-byte
		// encrypted 3DES body gives DO'87' of 13 bytes, DO'97' of 4 and DO'8E' of 10, so Lc is 27.
		return cat(header, new byte[] { 0, (byte) (lc >> 8), (byte) lc }, dos, m, new byte[2]);
	}

	/** A card response with DO'87' (data encrypted), DO'99' and DO'8E'. */
	static byte[] cardResponse(boolean aes, int n, byte[] data, byte[] do99, byte[] sw) throws Exception {
		byte[] ssc = ssc(aes, n);
		byte[] v = cat(new byte[] { 1 }, cbc(aes, Cipher.ENCRYPT_MODE, iv(aes, ssc), pad(data, aes ? 16 : 8)));
		byte[] dos = cat(new byte[] { (byte) 0x87, (byte) v.length }, v, new byte[] { (byte) 0x99, 2 }, do99);
		return cat(dos, mac(aes, ssc, dos), sw);
	}

	static final byte[] HDR = { 0, 0x2a, (byte) 0x9e, (byte) 0x9a };
	static final byte[] SW = { (byte) 0x90, 0 };

	@Test
	public void wrapMatchesCardIn3DesAndAes() throws Exception {
		byte[] body = { 1, 2, 3, 4, 5 }, big = new byte[300];
		SecureMessaging des = sm(false), aes = sm(true);
		// Short APDUs go in, with Lc 5 and a trailing Le byte 0, but extended ones come out; each
		// wrap on des takes the next counter, 42 then 43.
		assertArrayEquals(cardCommand(false, 42, HDR, body, true, 0), des.wrap(cat(HDR, new byte[] { 5 }, body, new byte[] { 0 }), true));
		assertArrayEquals(cardCommand(false, 43, HDR, null, false, 32), des.wrap(cat(HDR, new byte[] { 32 }), false));
		assertArrayEquals(cardCommand(true, 42, HDR, big, false, -1), aes.wrap(cat(HDR, new byte[] { 0, 1, 44 }, big), false));
		assertArrayEquals(cardCommand(true, 43, HDR, body, true, 0), aes.wrap(cat(HDR, new byte[] { 5 }, body, new byte[] { 0 }), true));
	}

	@Test
	public void unwrapDecryptsCardResponseAndCountsEachStep() throws Exception {
		for (boolean aes : new boolean[] { false, true }) {
			SecureMessaging s = sm(aes);
			// This wrap only advances the counter to 42, so the responses below are built with 43
			// and 44.
			s.wrap(cat(HDR, new byte[] { 0 }), true);
			assertArrayEquals(new byte[] { 7, 8, 9, (byte) 0x90, 0 }, s.unwrap(cardResponse(aes, 43, new byte[] { 7, 8, 9 }, SW, SW)));
			assertArrayEquals(new byte[] { 1, (byte) 0x90, 0 }, s.unwrap(cardResponse(aes, 44, new byte[] { 1 }, SW, SW)));
		}
	}

	private static void refused(SecureMessaging s, byte[] response) {
		try {
			s.unwrap(response);
			fail();
		} catch (AuthException expected) {
		}
	}

	@Test
	public void unwrapRefusesBadResponses() throws Exception {
		SecureMessaging s = sm(false);
		byte[] wrongMac = cardResponse(false, 42, new byte[] { 1 }, SW, SW);
		// The last MAC byte sits just before the two status bytes.
		wrongMac[wrongMac.length - 3] ^= 1;
		refused(s, wrongMac);
		refused(s, cardResponse(false, 43, new byte[] { 1 }, new byte[] { 0x6a, (byte) 0x82 }, SW));
		refused(s, new byte[] { 0x53, 1, 0, (byte) 0x90, 0 });
		// DO'87' claims 9 bytes where only 2 follow.
		refused(s, new byte[] { (byte) 0x87, 9, 1, 2, (byte) 0x90, 0 });
		// each refused response used up one counter value
		assertArrayEquals(SW, s.unwrap(cardResponse(false, 46, new byte[0], SW, SW)));
	}

	@Test
	public void wrapRefusesApduWithSmClass() throws Exception {
		try {
			// Class 0x0c already has the SM bits set; the message gives it in decimal.
			sm(false).wrap(new byte[] { 0x0c, (byte) 0xa4, 0, 0 }, false);
			fail();
		} catch (AuthException e) {
			assertEquals("Org APDU has SM class 12", e.getMessage());
		}
	}

	@Test
	public void tripleDesEqualsDesedeAndSessionKeysHoldKeys() throws Exception {
		byte[] key24 = cat(KEY, Arrays.copyOf(KEY, 8)), block = { 1, 2, 3, 4, 5, 6, 7, 8 };
		TripleDesCipher enc = new TripleDesCipher(), dec = new TripleDesCipher();
		enc.initEncrypt(key24);
		dec.initDecrypt(key24);
		byte[] c = enc.encrypt(block);
		// One block through TripleDesCipher must equal DESede in ECB under the same 24-byte key.
		assertArrayEquals(cbc(false, Cipher.ENCRYPT_MODE, null, block), c);
		assertArrayEquals(block, dec.decrypt(c));
		CipherKey k = new CipherKey("AES", KEY), m = new CipherKey("AES", KEY);
		SessionKeys keys = new SessionKeys(null, null, k, m, null, null);
		assertSame(k, keys.getEncryptionKey());
		assertSame(m, keys.getMacKey());
	}

	@Test
	public void tripleDesRefusesBadKeysAndWrongMode() throws Exception {
		// A null key and a 16-byte key both give CryptoException; a 24-byte key is accepted below.
		for (byte[] key : new byte[][] { null, new byte[16] }) {
			try {
				new TripleDesCipher().initEncrypt(key);
				fail();
			} catch (CryptoException expected) {
			}
		}
		TripleDesCipher enc = new TripleDesCipher();
		enc.initEncrypt(new byte[24]);
		try {
			enc.decrypt(new byte[8]);
			fail();
		} catch (RuntimeException e) {
			assertEquals("3DES in encrypt mode", e.getMessage());
		}
	}
}
