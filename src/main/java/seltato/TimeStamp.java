package seltato;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

/** An RFC 3161 time-stamp token. */
public class TimeStamp {

	private final TimeStampToken token;

	public TimeStamp(TimeStampBlob blob) throws Exception {
		token = new TimeStampToken(new CMSSignedData(blob.token));
	}

	public TimeStamp(InputStream in) throws Exception {
		token = new TimeStampToken(new CMSSignedData(in));
	}

	/** The imprint's hash algorithm. */
	public AlgorithmIdentifier getHashAlgorithm() {
		return new AlgorithmIdentifier(token.getTimeStampInfo().getMessageImprintAlgOID().getId());
	}

	/** The time-stamp authority's certificate from the token, or null. */
	public X509Cert getSigner() {
		Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
		try {
			return certs.isEmpty() ? null : new X509Cert(new JcaX509CertificateConverter().getCertificate(certs.iterator().next()));
		} catch (Exception e) {
			return null;
		}
	}

	public Date getTime() {
		return token.getTimeStampInfo().getGenTime();
	}

	/**
	 * Verifies the imprint against the hash of the data (or, without data, against the digest), the
	 * token's signature and the time-stamp authority's chain at the stamp's time.
	 * @param receivedDigests receives the imprint
	 * @param tolerance, noSignature, checkQualification unused: the stamp's own time is used as is
	 */
	public boolean verify(byte[] data, byte[] digest, Date checkTime, CertValidator validator, Vector msgs, Vector details,
			Vector receivedDigests, Vector events, long tolerance, boolean noSignature, boolean checkQualification) {
		byte[] imprint = token.getTimeStampInfo().getMessageImprintDigest();
		receivedDigests.add(imprint);
		try {
			if (data != null) {
				HashAlgorithm hash = HashFactory.create(getHashAlgorithm().getOid());
				hash.update(data);
				digest = hash.digest();
			}
			if (!Arrays.equals(digest, imprint)) {
				msgs.add("The time stamp of " + getTime() + " does not cover the data.");
				return false;
			}
			X509Cert tsa = getSigner();
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa.getCertificate()));
			if (validator != null) {
				Vector<X509Cert> certs = new Vector<>();
				for (X509CertificateHolder h : token.getCertificates().getMatches(null))
					certs.add(new X509Cert(new JcaX509CertificateConverter().getCertificate(h)));
				validator.setCertificates(certs.toArray(new X509Cert[0]));
				if (validator.validateChain(tsa, getTime(), msgs, details, new Vector(), events, false, false, false, null) != 1)
					return false;
			}
			return true;
		} catch (Exception e) {
			msgs.add("The time stamp of " + getTime() + " is not valid: " + e.getMessage());
			return false;
		}
	}
}
