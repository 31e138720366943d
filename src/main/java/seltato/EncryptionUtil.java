/*
 * Builds CMS enveloped data for a set of DER certificates with Bouncy Castle. Each certificate
 * adds one recipient, and a single random AES content key, encrypted for all of them, protects the
 * data. Any failure, from parsing a certificate to encoding the result, surfaces as an
 * AuthException that carries the cause's message.
 */
package seltato;

import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Random;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Encrypts data for certificates as CMS EnvelopedData. */
public class EncryptionUtil {

	/**
	 * Encrypts with AES-CBC of keyLength bits (128, 192 or 256). An RSA certificate gets the key
	 * by key transport, an EC certificate by ECDH with an ephemeral key, the X9.63 KDF (SHA-256)
	 * and AES-256 key wrap.
	 * @return the DER ContentInfo
	 */
	public static byte[] encrypt(byte[] plain, byte[][] recipientCerts, Random random, int keyLength) throws AuthException {
		try {
			// A Random that is not a SecureRandom is replaced by a fresh SecureRandom for the key
			// material.
			SecureRandom secureRandom = random instanceof SecureRandom ? (SecureRandom) random : new SecureRandom();
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			for (byte[] der : recipientCerts) {
				X509Certificate cert = new X509Cert(der).getCertificate();
				if (cert.getPublicKey() instanceof ECPublicKey) {
					// The ephemeral key pair is generated on the recipient's own curve parameters,
					// because ECDH needs both keys on one curve. Each EC recipient gets its own
					// pair.
					KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
					kpg.initialize(((ECPublicKey) cert.getPublicKey()).getParams(), secureRandom);
					java.security.KeyPair ephemeral = kpg.generateKeyPair();
					gen.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
							ephemeral.getPrivate(), ephemeral.getPublic(), CMSAlgorithm.AES256_WRAP).setProvider(new BouncyCastleProvider())
							.addRecipient(cert));
				} else {
					// Any public key that is not EC goes to key transport, which suits RSA.
					gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
				}
			}
			// A keyLength other than 256 or 192 falls back to 128; for example, 0 or 512 gives
			// AES-128.
			ASN1ObjectIdentifier alg = keyLength == 256 ? CMSAlgorithm.AES256_CBC : keyLength == 192 ? CMSAlgorithm.AES192_CBC : CMSAlgorithm.AES128_CBC;
			return gen.generate(new CMSProcessableByteArray(plain), new JceCMSContentEncryptorBuilder(alg).setSecureRandom(secureRandom).build())
					.getEncoded();
		} catch (Exception e) {
			throw new AuthException("Encryption failed: " + e.getMessage());
		}
	}
}
