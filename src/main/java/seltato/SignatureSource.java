package seltato;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * A signature to verify (CMS, PKCS#7, PDF or XML), with its signers by index. What a format does
 * not carry is null, false or empty here.
 */
public abstract class SignatureSource {

	/** The signer certificates given from outside. */
	protected final List<X509Cert> addedCertificates = new ArrayList<>();

	public abstract int getCount();

	public String getSignerName(int signer) {
		return null;
	}

	public String getNotes(int signer) {
		return null;
	}

	public String getContactInfo(int signer) {
		return null;
	}

	public String getLocation(int signer) {
		return null;
	}

	/** The signing time the signature claims, or null. */
	public abstract Date getSigningTime(int signer) throws Exception;

	public boolean hasTimeZone(int signer) {
		return getTimeZone(signer) != null;
	}

	/** The time zone written with the signing time, or null. */
	public String getTimeZone(int signer) {
		return null;
	}

	public void addCertificate(X509Cert cert) {
		addedCertificates.add(cert);
	}

	/** The signer's certificate, from the signature or the added ones; null when unknown. */
	public abstract X509Cert getSigner(int signer) throws Exception;

	/** The certificates the signature carries, and the added ones. */
	public abstract X509Cert[] getCertificates();

	/** The archive time stamps v3, or null. */
	public TimeStampBlob[] getTimeStampsV3(int signer) throws Exception {
		return null;
	}

	/** True when nothing the archive time stamp's hash index lists was removed since. */
	public boolean checkHashIndex(int signer, int timeStamp) throws Exception {
		return false;
	}

	/** The digest an archive time stamp v3 covers. */
	public byte[] getArchiveHash(int timeStamp, byte[] signedContent, int signer) throws Exception {
		return null;
	}

	/** The content time stamps, or null. */
	public TimeStampBlob[] getTimeStamps(int signer) throws Exception {
		return null;
	}

	/** The document time stamps, or null. */
	public TimeStampBlob[] getDocTimeStamps(int signer) throws Exception {
		return null;
	}

	/** The data the document time stamps cover. */
	public byte[] getDocDigest(int signer) {
		return null;
	}

	/** True when the signed content can be taken from the signature itself. */
	public abstract boolean isDetached();

	/** The signed content the signature carries. */
	public abstract byte[] getSignatureBytes();

	public byte[] getDetachedContent(int signer) {
		return getSignatureBytes();
	}

	/** The signature's digest algorithm. */
	public abstract HashAlgorithm getSignatureAlgorithm(int signer) throws Exception;

	/**
	 * Verifies the signature over the content it carries.
	 * @param algCheckDate the date the algorithms must have been suitable at, or null for now; the
	 *           supported algorithms (SHA-2) are suitable at any date
	 * @param validator, qualified, unused, events unused: the signer's chain is checked apart
	 * @throws SignatureFormatException for an unsupported or weak algorithm
	 */
	public abstract boolean verify(int signer, Date algCheckDate, CertValidator validator, boolean qualified, boolean unused, Vector events)
			throws SignatureFormatException;

	/** Throws when the structure of the signature is not sound. */
	public void validateStructure() throws Exception {
	}

	/** The attribute certificates (CertAttribute) of the signer, or null. */
	public Enumeration getAttributeCerts(X509Cert signer, int index) throws Exception {
		return null;
	}

	/** The DER OCSP response the signature carries for the certificate with this id (serial number bytes), or null. */
	public byte[] findIssuerKey(byte[] certId) throws Exception {
		return null;
	}

	/** The names of the signed attributes, or null. */
	public String[] getAttributes(int signer) throws Exception {
		return null;
	}

	/** The hash of a supported digest algorithm (SHA-224, -256, -384, -512) by OID or name. */
	static HashAlgorithm supportedHash(String algorithm) throws SignatureFormatException {
		HashAlgorithm hash;
		try {
			hash = algorithm.contains("-") ? new HashAlgorithm(algorithm) : HashFactory.create(algorithm);
		} catch (Exception e) {
			throw new SignatureFormatException("Unsupported digest algorithm " + algorithm);
		}
		if (!hash.getName().matches("SHA-(224|256|384|512)"))
			throw new SignatureFormatException("Weak or unsupported digest algorithm " + hash.getName());
		return hash;
	}
}
