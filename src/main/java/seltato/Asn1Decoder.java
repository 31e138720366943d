package seltato;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;

/** Decodes DER data: a CMS ContentInfo with enveloped data becomes an EncryptedDataAsn1. */
public class Asn1Decoder {

	/** @return an EncryptedDataAsn1 for enveloped data, else the decoded ASN.1 object */
	public static Object decode(byte[] der) throws IOException {
		ASN1Primitive asn1 = ASN1Primitive.fromByteArray(der);
		ContentInfo ci = ContentInfo.getInstance(asn1);
		if (CMSObjectIdentifiers.envelopedData.equals(ci.getContentType()))
			return new EncryptedDataAsn1(EnvelopedData.getInstance(ci.getContent()));
		return asn1;
	}
}
