package seltato;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CardTerminalStandIn;
import stubs.SimulatedStarcos;
import stubs.TestPki;

/** Runs the card classes through TerminalFactory.getDefault(), which the build points at the stand-in. */
public class CardTest {

	/**
	 * The two four-byte image IDs that, per the first test, select the multi card and the limited
	 * card.
	 */
	static final byte[] UNLIMITED = { 2, 0, 0, 8 }, LIMITED = { 2, 0, 0, 9 };
	static KeyPair key;
	static X509Certificate sigCert, authCert, encCert;

	@BeforeClass
	public static void pki() {
		TestPki pki = new TestPki();
		key = TestPki.keyPair("RSA");
		// All three certificates carry the same public key, so the single private key stored on
		// the card serves signing, authentication and decryption alike.
		sigCert = pki.issue("CN=Signature", key.getPublic(), null, null, false);
		authCert = pki.issue("CN=Authentication", key.getPublic(), null, null, false);
		encCert = pki.issue("CN=Encryption", key.getPublic(), null, null, false);
	}

	static SimulatedStarcos insert(byte[] image, boolean withCerts) throws Exception {
		// The simulated card's PIN is "123456"; the tests enter that value as the correct PIN.
		SimulatedStarcos card = new SimulatedStarcos(image, "123456");
		card.putKey(0x81, key.getPrivate(), 0xC500, authCert.getEncoded());
		card.putKey(0x82, key.getPrivate(), 0xC200, encCert.getEncoded());
		// Without certificates the signature key and its certificate are left out, which makes
		// readSerialNumber return null.
		if (withCerts)
			card.putKey(0x84, key.getPrivate(), 0xC000, sigCert.getEncoded());
		CardTerminalStandIn.card = card;
		return card;
	}

	static Starcos35Card connect() throws Exception {
		return Starcos35Card.createForImage(new CardConnection(new CardReader()));
	}

	@Test
	public void createForImageChoosesCardByImageId() throws Exception {
		insert(UNLIMITED, true);
		Starcos35Card card = connect();
		assertEquals("BNotK 3.5 multi", card.getName());
		// The unlimited card reports Integer.MAX_VALUE as its attempt limit.
		assertEquals(Integer.MAX_VALUE, card.getMaxAttempts());
		insert(LIMITED, true);
		card = connect();
		assertTrue(card instanceof LimitedStarcosCard);
		assertEquals("BNotK 3.5 100", card.getName());
	}

	@Test
	public void createForImageRefusesUnknownImageAndFailingRead() throws Exception {
		insert(new byte[] { 1, 2, 0x0a, 4 }, true);
		try {
			connect();
			fail();
		} catch (AuthException e) {
			// The unknown image ID appears in the message as uppercase hex, so bytes 1, 2, 0x0a, 4
			// read as 01020A04.
			assertEquals("Starcos 3.5 card with unknown imageID: 01020A04", e.getMessage());
		}
		CardTerminalStandIn.card = null;
		try {
			connect();
			fail();
		} catch (AuthException e) {
			// the reader's negative CT-API status, refused by checkStatus
			assertEquals("Could not get BNotK Starcos 3.5 image ID: Card terminal error -8", e.getMessage());
		}
	}

	@Test
	public void selectApplicationSelectsOnceAndRefusesBadStatus() throws Exception {
		SimulatedStarcos sim = insert(UNLIMITED, true);
		Starcos35Card card = connect();
		// The log is cleared so that only selectApplication's commands are counted. Two entries
		// after two calls mean the second call sent nothing.
		sim.log.clear();
		card.selectApplication();
		card.selectApplication();
		assertEquals(2, sim.log.size());
		assertEquals("00A4000C023F00", HexUtil.toHex(sim.log.get(0)));
		assertEquals("00A4040C0AA000000167455349474E", HexUtil.toHex(sim.log.get(1)));
		// The override answers 6A82 to any command whose third byte is 4, which the log above
		// shows is the second select command. The exception message is the text for 13000044 with
		// that status appended.
		Starcos35Card refusing = new Starcos35Card(new CardConnection(new CardReader())) {
			@Override
			protected byte[] sendApdu(byte[] apdu) throws AuthException {
				return apdu[2] == 4 ? new byte[] { 0x6A, (byte) 0x82 } : super.sendApdu(apdu);
			}
		};
		try {
			refusing.selectApplication();
			fail();
		} catch (CardResponseException e) {
			assertEquals(Messages.get(13000044) + " (6A82)", e.getMessage());
		}
	}

	@Test
	public void readSerialNumberOfSignatureCertificate() throws Exception {
		insert(UNLIMITED, true);
		// BigInteger.toString(16) gives hex without leading zeros, uppercased to match the card's
		// format.
		assertEquals(sigCert.getSerialNumber().toString(16).toUpperCase(), connect().readSerialNumber());
		insert(UNLIMITED, false);
		assertNull(connect().readSerialNumber());
	}

	@Test
	public void verifyPinSignAndDecrypt() throws Exception {
		SimulatedStarcos sim = insert(UNLIMITED, true);
		Starcos35Card card = connect();
		try {
			card.verifyPin("654321".getBytes());
			fail();
		} catch (CardResponseException e) {
			// Only the final status in the message is checked.
			assertTrue(e.getMessage().endsWith("(63C2)"));
		}
		// PINs shorter or longer than the card's bounds are asked again, not sent
		System.setIn(new ByteArrayInputStream("12\n123456789\n123456\n".getBytes()));
		sim.log.clear();
		card.verifyPinSecure(new PinDialog(null, "PIN:"));
		// Counts the logged commands whose second byte is 0x20; exactly one means only the
		// in-range PIN reached the card.
		assertEquals(1, sim.log.stream().filter(apdu -> apdu[1] == 0x20).count());
		byte[] data = "challenge".getBytes();
		Signature v = Signature.getInstance("SHA256withRSA");
		// The signature from sign is checked with the authentication certificate's public key,
		// which is the one shared key pair.
		v.initVerify(new X509Cert(card.readAuthCertificate()).getCertificate().getPublicKey());
		v.update(data);
		assertTrue(v.verify(card.sign(data)));
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, encCert.getPublicKey());
		// PKCS#1 encryption with the encryption certificate's key, then decryption on the card,
		// must return the original bytes.
		assertArrayEquals(data, card.decrypt(c.doFinal(data)));
	}

	@Test
	public void limitedCardAllows99SignaturesPerPin() throws Exception {
		insert(LIMITED, true);
		Starcos35Card card = connect();
		card.verifyPin("123456".getBytes());
		for (int i = 0; i < 99; i++)
			card.sign(new byte[] { (byte) i });
		// After 99 signatures under one PIN entry, no attempts are left.
		assertEquals(0, card.getMaxAttempts());
		try {
			card.sign(new byte[1]);
			fail();
		} catch (AuthException e) {
			assertEquals(Messages.format(12000014, "99"), e.getMessage());
		}
		// Entering the PIN again resets the counter: one more signature leaves 98. The dialog's
		// other methods do nothing.
		card.verifyPinSecure(new CredentialDialog() {
			public String getInput() {
				return "123456";
			}
			public void reset() {}
			public void confirm() {}
			public void cancel() {}
			public void validate() {}
			public void show() {}
			public void dispose() {}
		});
		card.sign(new byte[1]);
		assertEquals(98, card.getMaxAttempts());
	}

	@Test
	public void cardChannelTrimsResponseToItsLength() throws Exception {
		insert(LIMITED, true);
		CardChannel channel = new CardChannel();
		channel.setTransport(new CardReader());
		// The expected response is the limited image ID bytes 02000009 followed by the status
		// 9000, with the buffer trimmed to exactly that length.
		assertEquals("020000099000", HexUtil.toHex(channel.transmit(new byte[] { 0, (byte) 0xCA, (byte) 0xDF, 0x20, 4 }, (byte) 0)));
	}
}
