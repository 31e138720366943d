/*
 * Wraps a JDK X509Certificate and answers the questions the rest of the program asks of a
 * certificate: names, serial number, expiry, test or qualified status, and the host names for TLS.
 * Extensions are read from the raw values the JDK returns, each first unwrapped from its OCTET
 * STRING and then parsed with BouncyCastle ASN.1 classes. getExtensions maps three OIDs to the
 * program's Extension types (OCSP URLs, extended key usage, key usage). Read failures there and in
 * getSubjectNames are logged, not thrown.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/** An X.509 certificate, kept with its original DER encoding. */
public class X509Cert extends CertPathEntry {

	private final X509Certificate cert;

	public X509Cert(byte[] der) throws CertificateException {
		// Throws CertificateException when the bytes are not a parsable X.509 certificate.
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * Package-private and keeps the given instance as is, for callers such as TimeStamp that
	 * already hold a JDK certificate.
	 */
	X509Cert(X509Certificate cert) {
		this.cert = cert;
	}

	X509Certificate getCertificate() {
		return cert;
	}

	public DistinguishedName getSubject() {
		return new DistinguishedName(cert.getSubjectX500Principal());
	}

	public DistinguishedName getIssuer() {
		return new DistinguishedName(cert.getIssuerX500Principal());
	}

	/** The issuer's name, for logs. */
	public DistinguishedName getIssuerCert() {
		return getIssuer();
	}

	public SerialNumber getSerialNumber() {
		return new SerialNumber(cert.getSerialNumber());
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getEncoded() {
		try {
			return cert.getEncoded();
		} catch (CertificateException e) {
			// Rethrown unchecked, so callers of this accessor need not handle encoding failures.
			throw new IllegalStateException(e);
		}
	}

	public boolean isExpired() {
		// Compares against the current clock with a strict after, so a certificate whose notAfter
		// equals the present moment still counts as unexpired.
		return new Date().after(cert.getNotAfter());
	}

	/** The serial number in decimal. */
	public String getSerialNumberString() {
		return cert.getSerialNumber().toString();
	}

	/** A test certificate: its issuer's name says TEST (in capitals). */
	public boolean isTestCert() {
		// The match is case-sensitive: an issuer containing only "Test" returns false.
		return getIssuer().getName().contains("TEST");
	}

	/** The first certificate policy OID, or null. */
	public String getPolicy() {
		// getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, so
		// the octets are unwrapped before CertificatePolicies parses them.
		byte[] ext = cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.certificatePolicies.getId());
		return ext == null ? null : CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getPolicyInformation()[0]
				.getPolicyIdentifier().getId();
	}

	/** A qualified certificate: its QC statements claim QcCompliance. */
	public boolean isQualified() {
		byte[] ext = cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.qCStatements.getId());
		if (ext == null)
			return false;
		// Returns true at the first statement with the QcCompliance identifier; other statements
		// are skipped.
		for (ASN1Encodable s : ASN1Sequence.getInstance(ASN1OctetString.getInstance(ext).getOctets()))
			if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(QCStatement.getInstance(s).getStatementId()))
				return true;
		return false;
	}

	/** The DNS names of the subject alternative names, else the subject's common names, for the TLS host check (RFC 6125, 6.4.4). */
	public List<String> getSubjectNames() {
		List<String> names = new ArrayList<>();
		try {
			// Each JDK entry is a two-element list of the Integer name type and its value, so only
			// entries whose type equals dNSName (2) are kept.
			if (cert.getSubjectAlternativeNames() != null)
				for (List<?> san : cert.getSubjectAlternativeNames())
					if (Integer.valueOf(GeneralName.dNSName).equals(san.get(0)))
						names.add((String) san.get(1));
			// Common names are a fallback used only when no DNS name was found. If reading fails
			// partway, the names gathered so far are still returned.
			if (names.isEmpty())
				for (org.bouncycastle.asn1.x500.RDN rdn : org.bouncycastle.asn1.x500.X500Name.getInstance(cert.getSubjectX500Principal().getEncoded())
						.getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.CN))
					names.add(rdn.getFirst().getValue().toString());
		} catch (Exception e) {
			Logger.warn("Subject names cannot be read: " + e);
		}
		return names;
	}

	/** The subjectPublicKey bits, without the unused-bits octet. */
	public byte[] getPublicKeyBits() {
		// Strips the SubjectPublicKeyInfo wrapper so that only the key's bit string content is
		// left.
		return SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
	}

	public Extension[] getExtensions(ObjectId id) {
		String oid = id.toString();
		try {
			// For the authority information access extension, only OCSP access descriptions whose
			// location is a URI are kept; null stands for no matches as well as for no extension.
			if (ExtensionId.OCSP_URL_ACCESS.equals(oid)) {
				byte[] ext = cert.getExtensionValue(oid);
				if (ext == null)
					return null;
				List<Extension> urls = new ArrayList<>();
				for (AccessDescription ad : AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getAccessDescriptions())
					if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())
							&& ad.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier)
						urls.add(new UriName(ad.getAccessLocation().getName().toString()));
				return urls.isEmpty() ? null : urls.toArray(new Extension[0]);
			}
			if (ExtensionId.EXTENDED_KEY_USAGE.equals(oid)) {
				List<String> eku = cert.getExtendedKeyUsage();
				return eku == null ? null : new Extension[] { new ExtKeyUsage(eku) };
			}
		} catch (Exception e) {
			Logger.warn("Certificate extension " + oid + " cannot be read: " + e);
			return null;
		}
		// Key usage is read outside the try, since getKeyUsage declares no parse failure. Any OID
		// other than the three handled yields null.
		if (ObjectId.KEY_USAGE.equals(oid))
			return cert.getKeyUsage() == null ? null : new Extension[] { new KeyUsage(cert.getKeyUsage()) };
		return null;
	}

	@Override
	public String toString() {
		// Builds its parts from fresh DistinguishedName and SerialNumber objects on each call.
		return "X509Cert[subject=" + getSubject() + ", issuer=" + getIssuer() + ", serial=" + getSerialNumber() + "]";
	}
}
