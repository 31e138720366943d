package seltato;

import java.util.Date;

/** A certificate whose status can be checked. */
public abstract class BaseCert {

	public abstract DistinguishedName getIssuer();

	/** @return the extensions with this OID, or null when there are none */
	public abstract Extension[] getExtensions(ObjectId id);

	public abstract SerialNumber getSerialNumber();

	public abstract Date getNotAfter();

	public abstract byte[] getEncoded();
}
