/*
 * Adapts a Bouncy Castle attribute certificate holder to the certificate form used for status
 * checks, and checks its validity date and issuer signature.
 */
package seltato;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/** An attribute certificate carried in a signature. */
public class CertAttribute extends CertPathEntry {

	private final X509AttributeCertificateHolder holder;

	public CertAttribute(X509AttributeCertificateHolder holder) {
		this.holder = holder;
	}

	public DistinguishedName getIssuer() {
		try {
			// Uses only the first issuer name; an IOException becomes an unchecked
			// IllegalStateException.
			return new DistinguishedName(new X500Principal(holder.getIssuer().getNames()[0].getEncoded()));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public Extension[] getExtensions(ObjectId id) {
		// Every lookup answers null, which callers read as "no extensions with this OID".
		return null;
	}

	public SerialNumber getSerialNumber() {
		return new SerialNumber(holder.getSerialNumber());
	}

	public Date getNotAfter() {
		return holder.getNotAfter();
	}

	public byte[] getEncoded() {
		try {
			return holder.getEncoded();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when the issuer signed it and it is valid at the date. */
	boolean isValid(X509Cert issuer, Date date) {
		try {
			// The date check runs first and both must pass; any exception while building the
			// verifier or checking the signature returns false.
			return holder.isValidOn(date) && holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getCertificate()));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return "attribute certificate " + getSerialNumber() + " of " + getIssuer();
	}
}
