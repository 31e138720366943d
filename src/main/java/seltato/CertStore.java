package seltato;

import java.util.List;

/** The trusted CA certificates, and the status of the issuers they stand for. */
public class CertStore {

	/** Statuses: a trust anchor issued it, trusted, not trusted, revoked, outdated, test certificate. */
	public static final int TRUST_ANCHOR = 0, TRUSTED = 1, NOT_TRUSTED = 2, REVOKED = 3, OUTDATED = 4, TEST = 8;

	private final List<X509Cert> certificates;

	public CertStore(List<X509Cert> certificates) {
		this.certificates = certificates;
	}

	List<X509Cert> getCertificates() {
		return certificates;
	}

	/** The status of the issuer, or null when it is none of the stored CAs. */
	public Integer lookup(IssuerKey issuer) {
		for (X509Cert ca : certificates)
			if (new IssuerKey(ca.getSubject(), null).equals(issuer))
				return TRUST_ANCHOR;
		return null;
	}

	public static boolean isRevoked(int status) {
		return status == REVOKED;
	}

	public static boolean isOutdated(int status) {
		return status == OUTDATED;
	}
}
