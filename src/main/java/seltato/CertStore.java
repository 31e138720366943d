package seltato;

import java.util.List;

/** The trusted CA certificates. */
public class CertStore {

	private final List<X509Cert> certificates;

	public CertStore(List<X509Cert> certificates) {
		this.certificates = certificates;
	}

	List<X509Cert> getCertificates() {
		return certificates;
	}
}
