package seltato;

import java.util.Arrays;

/** A certificate trusted by its identity: equal when the DER encodings are equal. */
public final class TrustedCertificate {

	private final byte[] der;

	public TrustedCertificate(byte[] der) {
		this.der = der.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TrustedCertificate && Arrays.equals(der, ((TrustedCertificate) o).der);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(der);
	}
}
