package seltato;

import java.util.List;

/** The extended key usage extension. */
public class ExtKeyUsage extends Extension {

	private final List<String> purposes;

	public ExtKeyUsage(List<String> purposes) {
		this.purposes = purposes;
	}

	/** @return true when id-kp-OCSPSigning is among the purposes */
	public boolean allowsOcspSigning() {
		return purposes.contains("1.3.6.1.5.5.7.3.9");
	}
}
