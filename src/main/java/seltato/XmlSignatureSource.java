/*
 * Presents one XML signature through the generic SignatureSource interface. Certificates come from
 * every X509Certificate element under the signature, followed by the inherited addedCertificates,
 * and the first of them is taken as the signer. The digest method of the first reference sets the
 * hash algorithm. verify unmarshals the signature with the signer's public key and lets the JSR
 * 105 DOM validator check the references and the signature value. The signer index and most verify
 * parameters are ignored.
 */
package seltato;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.NodeList;

/** An XML signature with its signer certificate in KeyInfo; the signed content is the document. */
public class XmlSignatureSource extends SignatureSource {

	private final ParsedSignature parsed;
	private final String baseUri;

	public XmlSignatureSource(ParsedSignature parsed, String baseUri) {
		this.parsed = parsed;
		this.baseUri = baseUri;
	}

	public int getCount() {
		// Always one signer, so every signer index refers to the same signature.
		return 1;
	}

	public Date getSigningTime(int signer) {
		return null;
	}

	public boolean isDetached() {
		return true;
	}

	public byte[] getSignatureBytes() {
		return parsed.data;
	}

	public X509Cert[] getCertificates() {
		List<X509Cert> certs = new ArrayList<>();
		NodeList nodes = parsed.signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
		try {
			// The MIME decoder accepts the line breaks often found in Base64 element text. The
			// first failure ends the loop: certificates before it are kept and later ones are
			// skipped.
			for (int i = 0; i < nodes.getLength(); i++)
				certs.add(new X509Cert(Base64.getMimeDecoder().decode(nodes.item(i).getTextContent())));
		} catch (Exception e) {
			Logger.warn("A certificate of the XML signature cannot be read: " + e);
		}
		certs.addAll(addedCertificates);
		return certs.toArray(new X509Cert[0]);
	}

	/** The first certificate in KeyInfo, else the first added one. */
	public X509Cert getSigner(int signer) {
		X509Cert[] certs = getCertificates();
		return certs.length == 0 ? null : certs[0];
	}

	private XMLSignature unmarshal(DOMValidateContext ctx) throws Exception {
		// Each call obtains a new DOM factory and unmarshals again; nothing is cached between
		// calls.
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
	}

	/** The digest algorithm of the first reference, e.g. SHA-256 for ...#sha256. */
	public HashAlgorithm getSignatureAlgorithm(int signer) throws Exception {
		// Only the first reference's digest method is examined. With no certificate at all,
		// getSigner returns null and this throws.
		Reference ref = (Reference) unmarshal(new DOMValidateContext(getSigner(0).getCertificate().getPublicKey(), parsed.signature))
				.getSignedInfo().getReferences().get(0);
		String uri = ref.getDigestMethod().getAlgorithm();
		// Example: a URI ending in "#sha256" gives the substring "256" after the last "sha", so
		// "SHA-256" is passed to supportedHash.
		return supportedHash("SHA-" + uri.substring(uri.lastIndexOf("sha") + 3));
	}

	public boolean verify(int signer, Date algCheckDate, CertValidator validator, boolean qualified, boolean unused, Vector events)
			throws SignatureFormatException {
		try {
			// Called first so that a SignatureFormatException raised by the algorithm check
			// reaches the caller through the first catch, before any validation starts.
			getSignatureAlgorithm(signer);
			DOMValidateContext ctx = new DOMValidateContext(getSigner(signer).getCertificate().getPublicKey(), parsed.signature);
			// The base URI lets relative reference URIs resolve during reference validation.
			if (baseUri != null)
				ctx.setBaseURI(baseUri);
			return unmarshal(ctx).validate(ctx);
		} catch (SignatureFormatException e) {
			throw e;
		} catch (Exception e) {
			// Every other failure, such as a missing signer or a bad reference, is logged and
			// reported as false.
			Logger.warn("The XML signature does not verify: " + e);
			return false;
		}
	}
}
