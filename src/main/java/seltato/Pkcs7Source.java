package seltato;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;

/** A PKCS#7 signature in PEM form ("-----BEGIN PKCS7-----"). */
public class Pkcs7Source extends CmsSignatureSource {

	private boolean valid;

	/** A structure that cannot be read leaves a source without signers that is not valid. */
	public Pkcs7Source(byte[] pem) {
		try {
			String text = new String(pem, StandardCharsets.US_ASCII).replaceAll("-----(BEGIN|END) PKCS7-----", "");
			add(new CMSSignedData(Base64.getMimeDecoder().decode(text)), null);
			valid = getCount() > 0;
		} catch (Exception e) {
			Logger.warn("The PKCS#7 structure cannot be read: " + e.getMessage());
		}
	}

	public boolean isValid() {
		return valid;
	}
}
