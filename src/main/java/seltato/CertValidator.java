package seltato;

import java.security.cert.CertPathBuilder;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Validates certificate chains against the trusted CA certificates of a CertStore and checks each
 * certificate of the chain at its OCSP responder. Not thread-safe: the untrusted certificates are
 * set per validation.
 */
public class CertValidator {

	/** id-pkix-ocsp-nocheck: the certificate of an OCSP responder is not checked itself. */
	private static final String OCSP_NOCHECK = "1.3.6.1.5.5.7.48.1.5";

	private final CertStore store;
	private final OcspChecker ocspChecker;
	private X509Cert[] untrusted = new X509Cert[0];

	public CertValidator(CertStore store) {
		this.store = store;
		ocspChecker = new OcspChecker(new Hashtable<IssuerKey, OcspUrlSource>(), null, 10000, 10000,
				new Settings(new PropertySource(), null));
	}

	/** The certificates that came with an OCSP response. */
	public void setChain(X509Cert[] chain) {
		untrusted = chain;
	}

	/** The certificates a signature carries. */
	public void setCertificates(X509Cert[] certificates) {
		untrusted = certificates;
	}

	public CertStore getStore() {
		return store;
	}

	/**
	 * Validates a signer's chain at the signing time.
	 * @param chainOut receives the chain, signer first, the CA last
	 * @param checkRevocation true: each certificate is checked at its OCSP responder
	 * @param checkPolicy, setCertValid, checkCrl the caller applies these itself
	 * @return 1 when the chain is valid, else 0
	 */
	public int validateChain(X509Cert cert, Date date, Vector<String> msgs, Vector<Object> details, Vector chainOut,
			Vector<ValidationEvent> events, boolean checkRevocation, boolean checkCrl, boolean checkPolicy, Boolean setCertValid) {
		return validate(cert, date, msgs, details, chainOut, events, checkRevocation, checkCrl, checkPolicy);
	}

	/**
	 * Validates an attribute certificate: its issuer's signature and validity at the date, and the
	 * issuer's chain.
	 * @param chainOut receives the attribute certificate, then the issuer's chain
	 * @return 1 when valid, else 0
	 */
	public int validateAttributeCert(CertAttribute ac, Date date, Vector msgs, Vector details, Vector chainOut, Vector events,
			boolean checkRevocation, boolean checkCrl, boolean checkPolicy) {
		List<X509Cert> candidates = new ArrayList<>(store.getCertificates());
		candidates.addAll(java.util.Arrays.asList(untrusted));
		for (X509Cert issuer : candidates) {
			if (!issuer.getSubject().equals(ac.getIssuer()))
				continue;
			if (!ac.isValid(issuer, date)) {
				msgs.add("The attribute certificate " + ac + " is not valid.");
				return 0;
			}
			chainOut.add(ac);
			return validate(issuer, date, msgs, details, chainOut, events, checkRevocation, checkCrl, checkPolicy);
		}
		msgs.add("The issuer of the attribute certificate " + ac + " is not known.");
		return 0;
	}

	/** The intermediate certificates the TLS server sent. */
	public void setIntermediates(X509Cert[] intermediates) {
		untrusted = intermediates;
	}

	/**
	 * Validates the chain of a TLS server certificate.
	 * @param certPath receives the subject names of the chain, end entity first
	 * @param checkRevocation true: an OCSP responder that cannot be asked fails the validation
	 * @return 1 when the chain is accepted
	 */
	public int validate(X509Cert cert, Date date, Vector<String> warnings, Vector<String> certPath, boolean checkRevocation,
			boolean enableOcsp, boolean enableCrl) {
		List<X509Cert> path = new ArrayList<>();
		int result = validatePath(cert, date, warnings, path, null, enableOcsp, checkRevocation);
		for (X509Cert c : path)
			certPath.add(c.getSubject().getName());
		return result;
	}

	/**
	 * Validates the chain of a certificate at a date, e.g. of an OCSP response signer.
	 * @param chain receives the chain's X509Cert objects, end entity first (may be null)
	 * @param events receives the OCSP status entries (may be null)
	 * @return 1 when the chain is accepted
	 */
	public int validate(BaseCert cert, Date date, Vector<String> msgs, Vector details, Vector chain,
			Vector<? super StatusEntry> events, boolean checkRevocation, boolean checkCrl, boolean checkPolicy) {
		if (!(cert instanceof X509Cert)) {
			msgs.add("Not an X.509 certificate: " + cert);
			return 0;
		}
		List<X509Cert> path = new ArrayList<>();
		int result = validatePath((X509Cert) cert, date, msgs, path, events, checkRevocation, true);
		if (chain != null)
			chain.addAll(path);
		return result;
	}

	private int validatePath(X509Cert cert, Date date, Vector<String> msgs, List<X509Cert> path,
			Vector<? super StatusEntry> events, boolean ocsp, boolean hardFail) {
		if (!buildPath(cert, date, msgs, path))
			return 0;
		for (int i = 0; ocsp && i < path.size() - 1; i++) {
			X509Cert c = path.get(i);
			if (c.getCertificate().getExtensionValue(OCSP_NOCHECK) != null)
				continue;
			CheckResult result = new CheckResult();
			result.setDate(date);
			try {
				ocspChecker.check(c, path.get(i + 1), true, result, this);
			} catch (AuthException e) {
				msgs.add("OCSP check of " + c.getSubject().getName() + " failed: " + e.getMessage());
				// without a hard revocation check, a responder that cannot be asked is no failure
				if (hardFail || (e.getCode() != 313 && e.getCode() != 316))
					return 0;
			} finally {
				if (events != null && result.getStatusEntries() != null)
					events.addAll(result.getStatusEntries());
			}
		}
		return 1;
	}

	/** Builds the path from cert to a trusted CA certificate at the date, cert first, the CA last. */
	private boolean buildPath(X509Cert cert, Date date, Vector<String> msgs, List<X509Cert> path) {
		Set<TrustAnchor> anchors = new HashSet<>();
		for (X509Cert ca : store.getCertificates()) {
			if (ca.getCertificate().equals(cert.getCertificate())) {
				path.add(cert);
				return true;
			}
			anchors.add(new TrustAnchor(ca.getCertificate(), null));
		}
		try {
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(cert.getCertificate());
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
			params.setRevocationEnabled(false);
			params.setDate(date);
			List<Certificate> certs = new ArrayList<>();
			certs.add(cert.getCertificate());
			for (X509Cert c : untrusted)
				certs.add(c.getCertificate());
			params.addCertStore(java.security.cert.CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
			for (Certificate c : result.getCertPath().getCertificates())
				path.add(new X509Cert((java.security.cert.X509Certificate) c));
			path.add(new X509Cert(result.getTrustAnchor().getTrustedCert()));
			return true;
		} catch (Exception e) {
			msgs.add("No valid certificate chain for " + cert.getSubject().getName() + " to a trusted CA: " + e.getMessage());
			return false;
		}
	}
}
