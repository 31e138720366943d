package seltato;

import org.bouncycastle.asn1.cms.EnvelopedData;

/** CMS enveloped data as decoded from DER. */
public class EncryptedDataAsn1 {

	final EnvelopedData envelopedData;

	public EncryptedDataAsn1(EnvelopedData envelopedData) {
		this.envelopedData = envelopedData;
	}
}
