/*
 * Holds the parsed recipients and the encrypted content, so a caller can find its recipient by
 * issuer and serial number, recover the content key and decrypt. For key agreement, the caller
 * computes the ECDH shared secret from its private key and the recipient's ephemeral point, passes
 * it to unwrap with that recipient's index, and hands the returned key to decrypt. Indexes are
 * positions in the recipient list, from 0 to size minus one.
 */
package seltato;

import java.io.IOException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import org.bouncycastle.asn1.cms.ecc.ECCCMSSharedInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.Pack;

/** The recipients and the encrypted content of CMS enveloped data. */
public class EncryptedEnvelope {

	/**
	 * One recipient entry; ephemeralKey and keyAgree are null for key transport, where wrappedKey
	 * is the transported encrypted key itself.
	 */
	static class Recipient {
		final IssuerAndSerialNumber id;
		final byte[] ephemeralKey;
		final byte[] wrappedKey;
		final KeyAgreeRecipientInfo keyAgree;

		Recipient(IssuerAndSerialNumber id, byte[] ephemeralKey, byte[] wrappedKey, KeyAgreeRecipientInfo keyAgree) {
			this.id = id;
			this.ephemeralKey = ephemeralKey;
			this.wrappedKey = wrappedKey;
			this.keyAgree = keyAgree;
		}
	}

	private final List<Recipient> recipients;
	private final EncryptedContentInfo content;

	EncryptedEnvelope(List<Recipient> recipients, EncryptedContentInfo content) {
		this.recipients = recipients;
		this.content = content;
	}

	public int size() {
		return recipients.size();
	}

	public DistinguishedName getIssuer(int i) {
		try {
			// The IOException from getEncoded is rethrown unchecked, so callers need not handle
			// it.
			return new DistinguishedName(new X500Principal(recipients.get(i).id.getName().getEncoded()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public SerialNumber getSerialNumber(int i) {
		return new SerialNumber(recipients.get(i).id.getSerialNumber().getValue());
	}

	/** The originator's ephemeral EC public point, or null for key transport. */
	public byte[] getEphemeralKey(int i) {
		return recipients.get(i).ephemeralKey;
	}

	public byte[] getWrappedKey(int i) {
		return recipients.get(i).wrappedKey;
	}

	/**
	 * Derives the key-encryption key from the ECDH shared secret with the X9.63 KDF (SHA-256) over
	 * the ECC-CMS-SharedInfo, and unwraps the content key with it.
	 */
	public byte[] unwrap(int pos, byte[] sharedSecret) throws Exception {
		Recipient r = recipients.get(pos);
		// Precondition: pos must name a key-agreement recipient, because keyAgree is null
		// otherwise. The parameters of the key-encryption algorithm carry the wrap algorithm
		// identifier.
		AlgorithmIdentifier wrapAlg = AlgorithmIdentifier.getInstance(r.keyAgree.getKeyEncryptionAlgorithm().getParameters());
		// The KEK size comes from the last arc of the wrap OID: .45 (AES-256 wrap) gives 256 bits,
		// .25 gives 192 and anything else 128. A 256-bit KEK is therefore derived as 32 bytes.
		int kekBits = wrapAlg.getAlgorithm().getId().endsWith(".45") ? 256 : wrapAlg.getAlgorithm().getId().endsWith(".25") ? 192 : 128;
		ASN1OctetString ukm = r.keyAgree.getUserKeyingMaterial();
		// SharedInfo holds the wrap algorithm, the optional user keying material and the KEK
		// length in bits as four big-endian bytes; for example, 256 becomes 00 00 01 00.
		byte[] sharedInfo = new ECCCMSSharedInfo(wrapAlg, ukm == null ? null : ukm.getOctets(), Pack.intToBigEndian(kekBits)).getEncoded();
		byte[] kek = KeyDerivation.deriveKey(sharedSecret, kekBits / 8, sharedInfo, new MessageDigest("SHA-256"));
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
		// AES key wrap checks its integrity value, so a wrong shared secret makes unwrap throw
		// instead of returning a bad key.
		return c.unwrap(r.wrappedKey, "AES", Cipher.SECRET_KEY).getEncoded();
	}

	/** Decrypts the content with the content key: AES-CBC, or 3DES-CBC for other algorithms. */
	public byte[] decrypt(byte[] contentKey) throws Exception {
		AlgorithmIdentifier alg = content.getContentEncryptionAlgorithm();
		// OIDs under 2.16.840.1.101.3.4.1. are the NIST AES arc; any other algorithm is taken as
		// 3DES.
		String name = alg.getAlgorithm().getId().startsWith("2.16.840.1.101.3.4.1.") ? "AES" : "DESede";
		Cipher c = Cipher.getInstance(name + "/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, name),
				new IvParameterSpec(ASN1OctetString.getInstance(alg.getParameters()).getOctets()));
		return c.doFinal(content.getEncryptedContent().getOctets());
	}
}
