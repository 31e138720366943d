package seltato;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A parsed XML document and its signature element. */
public class ParsedSignature {

	final byte[] data;
	final Document document;
	final Element signature;

	ParsedSignature(byte[] data, Document document, Element signature) {
		this.data = data;
		this.document = document;
		this.signature = signature;
	}
}
