package seltato;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.util.MessageDigestUtils;

/** Creates hash algorithms by their OID. */
public class HashFactory {

	/** @throws ErrorCodeException with code 10 (wrong algorithm) for an unknown OID */
	public static HashAlgorithm create(String oid) throws ErrorCodeException {
		try {
			return new HashAlgorithm(MessageDigestUtils.getDigestName(new ASN1ObjectIdentifier(oid)));
		} catch (IllegalArgumentException e) {
			throw new ErrorCodeException(10, "Unknown hash algorithm " + oid);
		}
	}
}
