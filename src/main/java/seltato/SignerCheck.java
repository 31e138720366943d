package seltato;

/** The outcome of the signer certificate's check: key usage, chain validity and stored status. */
public class SignerCheck {

	private final boolean keyUsageOK, forSigning, revoked, outdated;
	private final int trust;
	private final CertPathEntry[] chain;
	private final Integer certStatus;

	public SignerCheck(boolean keyUsageOK, boolean forSigning, int trust, boolean revoked, boolean outdated, CertPathEntry[] chain,
			Integer certStatus) {
		this.keyUsageOK = keyUsageOK;
		this.forSigning = forSigning;
		this.trust = trust;
		this.revoked = revoked;
		this.outdated = outdated;
		this.chain = chain;
		this.certStatus = certStatus;
	}

	/** 1 valid, 0 undecided. */
	public int getValidity() {
		return trust;
	}

	public boolean isNonSigning() {
		return !forSigning;
	}

	/** True when the chain was validated up to a trusted CA. */
	public boolean hasFullChain() {
		return trust == 1 && chain.length > 1;
	}

	public boolean hasSigningUsage() {
		return keyUsageOK;
	}

	public CertPathEntry[] getChain() {
		return chain;
	}

	/** The stored status (CertStore) of the chain's issuer, or null. */
	public Integer getTrustLevel() {
		return certStatus;
	}

	/** True when the stored status says revoked or outdated. */
	public boolean isInvalid() {
		return revoked || outdated;
	}
}
