package seltato;

import org.bouncycastle.asn1.isismtt.ocsp.CertHash;

/** The ISIS-MTT cert hash OCSP extension: a hash over the whole certificate. */
public class CertHashExt extends Extension {

	private final CertHash certHash;

	public CertHashExt(CertHash certHash) {
		this.certHash = certHash;
	}

	public AlgorithmIdentifier getCertHash() {
		return new AlgorithmIdentifier(certHash.getHashAlgorithm().getAlgorithm().getId());
	}

	public byte[] getHashValue() {
		return certHash.getCertificateHash();
	}
}
