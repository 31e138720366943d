package seltato;

/** An outside source of certificate statuses. */
public interface AttrCertLookup {

	/** @return the status of the certificate with this id (its serial number bytes), or null */
	AttrCertStatus get(byte[] certId);
}
