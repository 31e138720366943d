/*
 * Turns decoded CMS enveloped data into an EncryptedEnvelope that pairs the recipient entries with
 * the encrypted content info. Entries keep the input order. A key transport recipient gives one
 * entry with no ephemeral key and no key-agreement info. A key agreement recipient gives one entry
 * per encrypted key, and all of them share the originator's public key bytes and the agreement
 * info that a later unwrap reads.
 */
package seltato;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyAgreeRecipientIdentifier;
import org.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientEncryptedKey;
import org.bouncycastle.asn1.cms.RecipientInfo;

/** Reads the recipients and the encrypted content of CMS enveloped data. */
public class EncryptedDataParser {

	private final EncryptedDataAsn1 asn1;

	public EncryptedDataParser(EncryptedDataAsn1 asn1) {
		this.asn1 = asn1;
	}

	/** @throws IllegalArgumentException for a recipient kind other than key transport or agreement by issuer and serial */
	public EncryptedEnvelope parse() {
		List<EncryptedEnvelope.Recipient> recipients = new ArrayList<>();
		// Parsing fails as a whole: the first unsupported recipient throws, and the entries
		// collected so far are dropped.
		for (ASN1Encodable e : asn1.envelopedData.getRecipientInfos()) {
			ASN1Encodable info = RecipientInfo.getInstance(e).getInfo();
			if (info instanceof KeyTransRecipientInfo) {
				KeyTransRecipientInfo kt = (KeyTransRecipientInfo) info;
				recipients.add(new EncryptedEnvelope.Recipient(IssuerAndSerialNumber.getInstance(kt.getRecipientIdentifier().getId()),
						null, kt.getEncryptedKey().getOctets(), null));
			} else if (info instanceof KeyAgreeRecipientInfo) {
				KeyAgreeRecipientInfo ka = (KeyAgreeRecipientInfo) info;
				byte[] ephemeral = ka.getOriginator().getOriginatorKey().getPublicKey().getBytes();
				for (ASN1Encodable r : ka.getRecipientEncryptedKeys()) {
					RecipientEncryptedKey rek = RecipientEncryptedKey.getInstance(r);
					KeyAgreeRecipientIdentifier id = rek.getIdentifier();
					// Recipients named by a key identifier are rejected, because a Recipient keeps
					// only an IssuerAndSerialNumber for matching.
					if (id.getIssuerAndSerialNumber() == null)
						throw new IllegalArgumentException("Key agreement recipient without issuer and serial number");
					// ka is kept so that EncryptedEnvelope.unwrap can read the wrap algorithm and
					// the user keying material.
					recipients.add(new EncryptedEnvelope.Recipient(id.getIssuerAndSerialNumber(), ephemeral, rek.getEncryptedKey().getOctets(), ka));
				}
			} else {
				throw new IllegalArgumentException("Unsupported recipient info " + info.getClass().getSimpleName());
			}
		}
		return new EncryptedEnvelope(recipients, asn1.envelopedData.getEncryptedContentInfo());
	}
}
