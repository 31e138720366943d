package seltato;

import java.sql.Connection;
import java.util.Hashtable;

/**
 * The context of signature verifications: the certificate validator over the trusted CAs and the
 * OCSP checker, configured from the settings.
 */
public class VerifyContext {

	private final CertValidator validator;
	private final Settings settings;
	private final boolean ocspEnabled, crlEnabled;

	public VerifyContext(CertStore store, Settings settings, boolean ocspEnabled, boolean crlEnabled) {
		this.validator = new CertValidator(store);
		this.settings = settings;
		this.ocspEnabled = ocspEnabled;
		this.crlEnabled = crlEnabled;
	}

	/** @param maxCacheAge, conn unused: nothing is cached and no database is read */
	public CertValidator getCertValidator(Long maxCacheAge, Connection conn) {
		return validator;
	}

	public OcspChecker getOcspChecker(Connection conn) {
		return new OcspChecker(new Hashtable<IssuerKey, OcspUrlSource>(), null, 10000, 10000, settings);
	}

	public boolean isOcspEnabled() {
		return ocspEnabled;
	}

	public boolean isCrlEnabled() {
		return crlEnabled;
	}
}
