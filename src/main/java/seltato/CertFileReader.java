package seltato;

import java.util.ArrayList;
import java.util.List;

/** Reads the trusted CA certificates, the archive entries under ca/, from the resource archive. */
public class CertFileReader {

	private final JarResource jar;

	public CertFileReader(JarResource jar) {
		this.jar = jar;
	}

	public CertStore readCertStore() {
		List<X509Cert> certs = new ArrayList<>();
		for (String name : jar.getNames()) {
			if (!name.startsWith("ca/"))
				continue;
			try {
				certs.add(new X509Cert(jar.getResource(name)));
			} catch (Exception e) {
				Logger.warn("CA certificate " + name + " cannot be read: " + e);
			}
		}
		return new CertStore(certs);
	}
}
