package seltato;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;

/** The nonce a responder returned. */
public class NonceValue {

	private final byte[] extnValue;

	public NonceValue(byte[] extnValue) {
		this.extnValue = extnValue;
	}

	/** The nonce: the octets inside the OCTET STRING, or the raw value when it is none. */
	public byte[] getEncoded() throws IOException {
		try {
			return ASN1OctetString.getInstance(extnValue).getOctets();
		} catch (IllegalArgumentException e) {
			return extnValue;
		}
	}
}
