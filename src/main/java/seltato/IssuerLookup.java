package seltato;

/** An outside source of OCSP responses for certificates. */
public interface IssuerLookup {

	/** @return the DER OCSP response for the certificate with this id (its serial number bytes), or null */
	byte[] findIssuerKey(byte[] certId);
}
