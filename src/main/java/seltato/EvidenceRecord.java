package seltato;

import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.tsp.ArchiveTimeStamp;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStamp;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecord;

/** An RFC 4998 evidence record. */
public class EvidenceRecord {

	private final ERSEvidenceRecord record;
	private final DigestCalculatorProvider digests;

	public EvidenceRecord(InputStream in) throws Exception {
		digests = new JcaDigestCalculatorProviderBuilder().build();
		record = new ERSEvidenceRecord(in, digests);
	}

	/**
	 * Verifies the records over the signed data, or the content when there is none: each must
	 * cover the data, its archive time stamps must be valid and the time-stamp authority's chain
	 * must validate at the first stamp's time.
	 * @param signerIndex, sigSource, contentDigest, digestValue, digestType unused: the records name their hashes
	 * @return one result per record, or null when no record covers the data
	 */
	public static EvidenceResult[] verifyAll(EvidenceRecord[] records, byte[] signedData, int signerIndex, SignatureSource sigSource,
			byte[] content, DocumentDigest contentDigest, byte[] digestValue, CertValidator validator, int digestType, Vector events) {
		byte[] data = signedData != null ? signedData : content;
		EvidenceResult[] results = new EvidenceResult[records.length];
		boolean covered = false;
		for (int i = 0; i < records.length; i++) {
			ERSEvidenceRecord r = records[i].record;
			try {
				r.validatePresent(new ERSByteData(data), new Date());
				covered = true;
				r.validate(new JcaSimpleSignerInfoVerifierBuilder().build(r.getSigningCertificate()));
				ArchiveTimeStamp first = r.toASN1Structure().getArchiveTimeStampSequence().getArchiveTimeStampChains()[0]
						.getArchiveTimestamps()[0];
				Date date = new ERSArchiveTimeStamp(first, records[i].digests).getGenTime();
				X509Cert tsa = new X509Cert(new JcaX509CertificateConverter().getCertificate(r.getSigningCertificate()));
				Vector<String> msgs = new Vector<>();
				if (validator != null && validator.validateChain(tsa, date, msgs, new Vector<>(), new Vector(), events, false, false, false, null) != 1)
					throw new Exception(String.join(" ", msgs));
				results[i] = new EvidenceResult(true, date, null);
			} catch (Exception e) {
				results[i] = new EvidenceResult(false, null, e.getMessage());
			}
		}
		return covered ? results : null;
	}
}
