package seltato;

/** The object identifier of a certificate or OCSP extension. */
public class ExtensionId extends ObjectId {

	/** Authority information access, read as its id-ad-ocsp URIs. */
	public static final String OCSP_URL_ACCESS = "1.3.6.1.5.5.7.1.1";
	public static final String EXTENDED_KEY_USAGE = "2.5.29.37";
	public static final String ISIS_MTT_CERT_HASH = "1.3.36.8.3.13";

	public ExtensionId(String oid) {
		super(oid);
	}
}
