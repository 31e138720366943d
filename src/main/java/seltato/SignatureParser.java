package seltato;

import java.io.ByteArrayInputStream;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Parses an XML document with a signature. */
public class SignatureParser {

	/** @throws VerifyFailure when the document holds no XML signature */
	public static ParsedSignature parse(byte[] data) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		if (sig == null)
			throw new VerifyFailure("The XML document holds no signature.");
		return new ParsedSignature(data, doc, sig);
	}
}
