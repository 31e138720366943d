package seltato;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

/** Reads the certificate chain of the key in a PKCS#12 key store. */
public class Pkcs12Reader {

	private final KeyStoreSource source;
	private final String password;

	public Pkcs12Reader(KeyStoreSource source, String password) {
		this.source = source;
		this.password = password;
	}

	/** @return the chain of the first key, end entity first, or null without a key */
	public X509Cert[] readCertificates() throws Exception {
		KeyStore ks = source.load(password);
		for (String alias : Collections.list(ks.aliases())) {
			if (!ks.isKeyEntry(alias))
				continue;
			Certificate[] chain = ks.getCertificateChain(alias);
			X509Cert[] out = new X509Cert[chain.length];
			for (int i = 0; i < chain.length; i++)
				out[i] = new X509Cert((X509Certificate) chain[i]);
			return out;
		}
		return null;
	}
}
