/*
 * Reads CMS signed data into one Entry per signer, keeping every signer of a structure next to the
 * others, so a signer index is a position in that list and firstOf finds where its structure
 * starts. Certificates, signature checks with attached or separately given content, signed
 * attributes, attribute certificates and embedded OCSP responses are read through the entry's
 * structure and signer info. Archive time stamps v3 are checked against the structure's current
 * certificates, CRLs and unsigned attributes, and their input digest is rebuilt from the signer
 * info and the hash index.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * A CMS signature, with the content attached or given apart, and its CAdES attributes: signing
 * time, content time stamps, archive time stamps v3 (ETSI EN 319 122-1) and OCSP responses
 * (id-ri-ocsp-response).
 */
public class CmsSignatureSource extends SignatureSource {

	/** One signer: its CMS structure, its signer info and the content it signs (null when not carried). */
	static class Entry {
		final CMSSignedData cms;
		final SignerInformation info;
		final byte[] content;

		Entry(CMSSignedData cms, SignerInformation info, byte[] content) {
			this.cms = cms;
			this.info = info;
			this.content = content;
		}
	}

	/**
	 * The attribute type looked up among the signer's unsigned attributes, and the one looked up
	 * among each archive time stamp's own unsigned attributes.
	 */
	static final ASN1ObjectIdentifier ATS_V3 = new ASN1ObjectIdentifier("0.4.0.1733.2.4"),
			ATS_HASH_INDEX_V3 = new ASN1ObjectIdentifier("0.4.0.19122.1.5");

	protected final List<Entry> entries = new ArrayList<>();

	protected CmsSignatureSource() {
	}

	/** @throws VerifyFailure when the data is no CMS signature */
	public CmsSignatureSource(byte[] signature) throws VerifyFailure {
		try {
			// A parse failure of Bouncy Castle surfaces as VerifyFailure, so callers handle a
			// single exception type.
			add(new CMSSignedData(signature), null);
		} catch (CMSException e) {
			throw new VerifyFailure("The CMS signature cannot be read: " + e.getMessage());
		}
	}

	/** Adds the signers of a CMS structure; content is the signed content when it is not attached. */
	protected void add(CMSSignedData cms, byte[] content) {
		// Content given by the caller wins; otherwise attached content is taken, and it stays null
		// when neither exists.
		if (content == null && cms.getSignedContent() != null)
			content = (byte[]) cms.getSignedContent().getContent();
		// All signers of this structure are appended one after another, which the index arithmetic
		// in verifyContent relies on.
		for (SignerInformation si : cms.getSignerInfos())
			entries.add(new Entry(cms, si, content));
	}

	public int getCount() {
		return entries.size();
	}

	public boolean isDetached() {
		return entries.get(0).content != null;
	}

	public byte[] getSignatureBytes() {
		return entries.get(0).content;
	}

	public byte[] getDetachedContent(int signer) {
		return entries.get(signer).content;
	}

	private Attribute signed(int signer, ASN1ObjectIdentifier type) {
		AttributeTable t = entries.get(signer).info.getSignedAttributes();
		// Null when the signer has no signed attributes or lacks this one.
		return t == null ? null : t.get(type);
	}

	/**
	 * Gives null rather than an empty array for a missing attribute; otherwise one blob per
	 * attribute value, each holding that value's DER encoding.
	 */
	private static TimeStampBlob[] blobs(Attribute a) throws Exception {
		if (a == null)
			return null;
		TimeStampBlob[] out = new TimeStampBlob[a.getAttrValues().size()];
		for (int i = 0; i < out.length; i++)
			out[i] = new TimeStampBlob(a.getAttrValues().getObjectAt(i).toASN1Primitive().getEncoded());
		return out;
	}

	public Date getSigningTime(int signer) throws Exception {
		Attribute a = signed(signer, CMSAttributes.signingTime);
		// Only the first value of the signing-time attribute is read.
		return a == null ? null : Time.getInstance(a.getAttrValues().getObjectAt(0)).getDate();
	}

	public TimeStampBlob[] getTimeStamps(int signer) throws Exception {
		return blobs(signed(signer, PKCSObjectIdentifiers.id_aa_ets_contentTimestamp));
	}

	public X509Cert[] getCertificates() {
		// Starts from addedCertificates, then adds each structure's certificates once, from the
		// first entry of that structure; a certificate that cannot be read stops the loop but
		// keeps what was gathered so far.
		List<X509Cert> certs = new ArrayList<>(addedCertificates);
		try {
			for (Entry e : entries)
				if (entries.get(firstOf(e)) == e)
					for (X509CertificateHolder h : e.cms.getCertificates().getMatches(null))
						certs.add(new X509Cert(new JcaX509CertificateConverter().getCertificate(h)));
		} catch (Exception e) {
			Logger.warn("A certificate of the signature cannot be read: " + e);
		}
		return certs.toArray(new X509Cert[0]);
	}

	public X509Cert getSigner(int signer) throws Exception {
		// The first certificate whose encoding matches the signer identifier is the signer; null
		// when none matches.
		for (X509Cert c : getCertificates())
			if (entries.get(signer).info.getSID().match(new X509CertificateHolder(c.getEncoded())))
				return c;
		return null;
	}

	public HashAlgorithm getSignatureAlgorithm(int signer) throws Exception {
		return supportedHash(entries.get(signer).info.getDigestAlgOID());
	}

	public boolean verify(int signer, Date algCheckDate, CertValidator validator, boolean qualified, boolean unused, Vector events)
			throws SignatureFormatException {
		return verify(entries.get(signer).info, signer);
	}

	private boolean verify(SignerInformation info, int signer) throws SignatureFormatException {
		// The digest algorithm check runs outside the try, so a SignatureFormatException it throws
		// reaches the caller instead of turning into false.
		supportedHash(info.getDigestAlgOID());
		try {
			// Any other failure while verifying, such as an unreadable certificate, gives false
			// after a warning.
			return info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(getSigner(signer).getCertificate()));
		} catch (Exception e) {
			Logger.warn("Signature " + signer + " does not verify: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Verifies the signature against content given apart: the content, else the digest value, else
	 * the document digest (computed with the signature's algorithm when it has none yet).
	 * @param validator, algCheckDate, qualified, events unused: the signer's chain is checked apart
	 */
	public boolean verifyContent(int signer, byte[] content, DocumentDigest contentDigest, byte[] digestValue, CertValidator validator,
			Date algCheckDate, boolean qualified, Vector events) throws SignatureFormatException {
		Entry e = entries.get(signer);
		String alg = e.info.getDigestAlgOID();
		HashAlgorithm hash = supportedHash(alg);
		try {
			CMSSignedData withContent;
			if (content != null) {
				// Re-reads the encoded signature with the given bytes as its detached content.
				withContent = new CMSSignedData(new CMSProcessableByteArray(content), e.cms.getEncoded());
			} else {
				// An explicit digest value takes precedence over the document digest; only when
				// both are absent is the digest computed from the document data with the signer's
				// algorithm and kept on contentDigest.
				byte[] digest = digestValue != null ? digestValue : contentDigest.getBytes();
				if (digest == null) {
					hash.update(contentDigest.getData());
					digest = hash.digest();
					contentDigest.setDigest(digest);
				}
				// Bouncy Castle then checks the message digest against this precomputed hash,
				// keyed by the digest algorithm OID.
				withContent = new CMSSignedData(Map.of(alg, digest), e.cms.getEncoded());
			}
			// The signer's position inside its own structure is its entry index minus the
			// structure's first index; with two structures of 2 and 3 signers, entry 3 is signer 1
			// of the second.
			return verify(new ArrayList<>(withContent.getSignerInfos().getSigners()).get(entries.indexOf(e) - firstOf(e)), signer);
		} catch (SignatureFormatException sfe) {
			throw sfe;
		} catch (Exception ex) {
			Logger.warn("Signature " + signer + " does not verify: " + ex.getMessage());
			return false;
		}
	}

	/** The index of the first entry of the same CMS structure. */
	private int firstOf(Entry e) {
		// The loop ends because the entry always belongs to entries; entries are compared by
		// structure identity.
		for (int i = 0; ; i++)
			if (entries.get(i).cms == e.cms)
				return i;
	}

	/** Every signer's digest algorithm must be listed in the SignedData's digestAlgorithms. */
	public void validateStructure() throws Exception {
		// Throws on the first signer whose digest algorithm is missing from the SignedData's
		// digestAlgorithms set.
		for (Entry e : entries)
			if (!e.cms.getDigestAlgorithmIDs().contains(e.info.getDigestAlgorithmID()))
				throw new Exception("The digest algorithm " + e.info.getDigestAlgOID() + " of a signer is not listed in the SignedData.");
	}

	public String[] getAttributes(int signer) throws Exception {
		AttributeTable t = entries.get(signer).info.getSignedAttributes();
		if (t == null)
			return null;
		Attribute[] attrs = t.toASN1Structure().getAttributes();
		String[] out = new String[attrs.length];
		for (int i = 0; i < attrs.length; i++)
			out[i] = OidResolver.lookup(attrs[i].getAttrType().getId());
		return out;
	}

	public Enumeration getAttributeCerts(X509Cert signer, int index) throws Exception {
		List<CertAttribute> out = new ArrayList<>();
		X509CertificateHolder holder = new X509CertificateHolder(signer.getEncoded());
		// Only attribute certificates whose holder matches the signer's certificate are kept.
		for (X509AttributeCertificateHolder ac : entries.get(index).cms.getAttributeCertificates().getMatches(null))
			if (ac.getHolder().match(holder))
				out.add(new CertAttribute(ac));
		return Collections.enumeration(out);
	}

	public byte[] findIssuerKey(byte[] certId) throws Exception {
		// certId is read as a big-endian two's complement serial number, the form
		// BigInteger.toByteArray produces.
		BigInteger serial = new BigInteger(certId);
		for (Entry e : entries)
			for (Object o : e.cms.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null)) {
				OCSPResp resp = new OCSPResp(org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(o));
				for (SingleResp single : ((BasicOCSPResp) resp.getResponseObject()).getResponses())
					if (single.getCertID().getSerialNumber().equals(serial))
						return resp.getEncoded();
			}
		return null;
	}

	// Archive time stamps v3, ETSI EN 319 122-1 clause 5.5

	public TimeStampBlob[] getTimeStampsV3(int signer) throws Exception {
		AttributeTable t = entries.get(signer).info.getUnsignedAttributes();
		return blobs(t == null ? null : t.get(ATS_V3));
	}

	private TimeStampToken atsV3(int signer, int timeStamp) throws Exception {
		// Throws when the signer has no archive time stamp v3 or the index is out of range.
		return new TimeStampToken(new CMSSignedData(getTimeStampsV3(signer)[timeStamp].token));
	}

	/** The ATSHashIndexV3 of the time stamp: hash algorithm, certificate, CRL and unsigned attribute hashes. */
	private static ASN1Sequence hashIndex(TimeStampToken ts) {
		// Only the first value of the hash index attribute is read.
		return ASN1Sequence.getInstance(ts.getUnsignedAttributes().get(ATS_HASH_INDEX_V3).getAttrValues().getObjectAt(0));
	}

	/** The hashes of the certificates, CRLs and unsigned attribute values, in that order. */
	private List<Set<String>> currentHashes(int signer, HashAlgorithm hash) throws Exception {
		// The SignedData is re-read from the content info so its raw certificate and CRL sets can
		// be hashed element by element.
		org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(entries.get(signer).cms.toASN1Structure().getContent());
		List<Set<String>> out = new ArrayList<>();
		for (ASN1Set set : new ASN1Set[] { sd.getCertificates(), sd.getCRLs() }) {
			Set<String> hashes = new HashSet<>();
			for (int i = 0; set != null && i < set.size(); i++)
				hashes.add(hex(hash, set.getObjectAt(i).toASN1Primitive().getEncoded()));
			out.add(hashes);
		}
		Set<String> attrs = new HashSet<>();
		AttributeTable t = entries.get(signer).info.getUnsignedAttributes();
		for (Attribute a : t.toASN1Structure().getAttributes())
			for (ASN1Encodable v : a.getAttrValues())
				attrs.add(hex(hash, a.getAttrType().getEncoded(), v.toASN1Primitive().getEncoded()));
		// The list is certificates, CRLs, attributes, in the same order as the three hash lists of
		// the index.
		out.add(attrs);
		return out;
	}

	private static String hex(HashAlgorithm hash, byte[]... parts) {
		// The parts are fed in order before a single digest, so the hash covers their
		// concatenation.
		for (byte[] p : parts)
			hash.update(p);
		return Hex.encode(hash.digest());
	}

	public boolean checkHashIndex(int signer, int timeStamp) throws Exception {
		ASN1Sequence index = hashIndex(atsV3(signer, timeStamp));
		// The index ends with three hash lists; an optional algorithm before them makes the size 4
		// and first 1, and without it the size is 3, first is 0 and SHA-256 is used.
		int first = index.size() - 3;
		HashAlgorithm hash = first == 0 ? new HashAlgorithm("SHA-256")
				: HashFactory.create(org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(index.getObjectAt(0)).getAlgorithm().getId());
		List<Set<String>> current = currentHashes(signer, hash);
		// Every hash in the index must still be present now; extra current items do not fail the
		// check.
		for (int part = 0; part < 3; part++)
			for (ASN1Encodable h : ASN1Sequence.getInstance(index.getObjectAt(first + part)))
				if (!current.get(part).contains(Hex.encode(ASN1OctetString.getInstance(h).getOctets())))
					return false;
		return true;
	}

	/**
	 * The digest of the archive time stamp's input: eContentType, the hash of the signed content,
	 * the signer info's version, sid, digestAlgorithm, signedAttrs, signatureAlgorithm and
	 * signature, and the ATSHashIndexV3.
	 */
	public byte[] getArchiveHash(int timeStamp, byte[] signedContent, int signer) throws Exception {
		TimeStampToken ts = atsV3(signer, timeStamp);
		// The time stamp's message imprint algorithm is used for both the content hash and the
		// final digest.
		HashAlgorithm hash = HashFactory.create(ts.getTimeStampInfo().getMessageImprintAlgOID().getId());
		SignerInfo si = entries.get(signer).info.toASN1Structure();
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// The input is the encoded content type, then the content hash, then the signer info
		// fields, then the hash index, hashed as one byte string.
		in.write(entries.get(signer).cms.getSignedContentType().getEncoded());
		hash.update(signedContent);
		in.write(hash.digest());
		for (ASN1Encodable f : new ASN1Encodable[] { si.getVersion(), si.getSID(), si.getDigestAlgorithm(),
				new DERTaggedObject(false, 0, si.getAuthenticatedAttributes()), si.getDigestEncryptionAlgorithm(), si.getEncryptedDigest() })
			in.write(f.toASN1Primitive().getEncoded());
		in.write(hashIndex(ts).getEncoded());
		hash.update(in.toByteArray());
		return hash.digest();
	}
}
