/*
 * Stand-in for a gematik Konnektor: an HTTPS SOAP server on localhost with software cards, an
 * SMC-B and an HBA, whose keys and certificates come from a TestPki. It answers GetCards,
 * VerifyPin (the PIN counts as typed at the terminal; PIN.SMC for the SMC-B, PIN.CH for the HBA),
 * ReadCardCertificate and ExternalAuthenticate (a real RSA signature with the card's C.AUT key), and
 * checks the HTTP basic-auth user when one is configured.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpsServer;

/**
 * Builds two cards at start, each with a fresh RSA key and three certificates from the PKI, under
 * the handles SMC-B-1 and HBA-1. It then serves one HTTPS context that checks basic auth, parses
 * the SOAP body and chooses the answer by the operation's local name. Callers can read the public
 * cards and verified fields.
 */
public class KonnektorStandIn {

	/** A card: type, ICCSN, terminal, slot, its C.AUT key and its certificates by reference. */
	public static class Card {
		public final String type, iccsn, ctId, slot;
		final PrivateKey authKey;
		public final Map<String, List<byte[]>> certs = new LinkedHashMap<>();

		Card(String type, String iccsn, String ctId, String slot, PrivateKey authKey) {
			this.type = type;
			this.iccsn = iccsn;
			this.ctId = ctId;
			this.slot = slot;
			this.authKey = authKey;
		}
	}

	/** The cards by handle. */
	public final Map<String, Card> cards = new LinkedHashMap<>();
	/** The PIN types verified, in order. */
	public final List<String> verified = new ArrayList<>();
	private final HttpsServer server;

	/**
	 * Starts the Konnektor on 127.0.0.1 at the port (0: a free one).
	 * @param basicAuth "user:password" that requests must carry, or null
	 */
	public KonnektorStandIn(TestPki pki, int port, String basicAuth, PrivateKey tlsKey, X509Certificate... tlsChain) throws Exception {
		for (String[] c : new String[][] { { "SMC-B", "80276883110000100001", "1", "C.SIG" }, { "HBA", "80276883110000100002", "2", "C.QES" } }) {
			KeyPair key = TestPki.keyPair("RSA");
			Card card = new Card(c[0], c[1], "CT1", c[2], key.getPrivate());
			for (String ref : new String[] { "C.AUT", "C.ENC", c[3] })
				card.certs.put(ref, new ArrayList<>(List.of(pki.issue("CN=" + c[0] + " " + ref + ",O=Examplesoft,C=DE", key.getPublic(), null, null, false)
						.getEncoded())));
			cards.put(c[0] + "-1", card);
		}
		server = TestPki.httpsServer(port, tlsKey, tlsChain);
		server.createContext("/", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			byte[] reply;
			int status = 200;
			if (basicAuth != null && !("Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
				status = 401;
				reply = new byte[0];
			} else {
				try {
					reply = envelope(answer(ex.getRequestBody().readAllBytes()));
				} catch (Exception e) {
					status = 500;
					reply = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + e.getMessage() + "</faultstring></soap:Fault>");
				}
			}
			System.out.println("Konnektor: " + ex.getRequestURI() + " answered " + status);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
	}

	public String url() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static String text(Document doc, String localName) {
		return doc.getElementsByTagNameNS("*", localName).getLength() == 0 ? null
				: doc.getElementsByTagNameNS("*", localName).item(0).getTextContent().trim();
	}

	private String answer(byte[] request) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(request));
		Element op = (Element) doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0).getFirstChild();
		String name = op.getLocalName(), ok = "<Status><Result>OK</Result></Status>";
		// Only whether a MandantId is present is checked here, whereas a real Konnektor also
		// checks the whole call context against its configuration and rejects a mismatch.
		if (text(doc, "MandantId") == null)
			throw new Exception("No call context");
		if (name.equals("GetCards")) {
			StringBuilder out = new StringBuilder("<GetCardsResponse>" + ok + "<Cards>");
			cards.forEach((h, c) -> out.append("<Card><CardHandle>").append(h).append("</CardHandle><CardType>").append(c.type)
					.append("</CardType><Iccsn>").append(c.iccsn).append("</Iccsn><CtId>").append(c.ctId).append("</CtId><SlotId>")
					.append(c.slot).append("</SlotId></Card>"));
			return out + "</Cards></GetCardsResponse>";
		}
		Card card = cards.get(text(doc, "CardHandle"));
		if (card == null)
			throw new Exception("Unknown card handle " + text(doc, "CardHandle"));
		if (name.equals("VerifyPin")) {
			String pinType = text(doc, "PinTyp");
			verified.add(pinType);
			boolean right = pinType.equals(card.type.equals("SMC-B") ? "PIN.SMC" : "PIN.CH");
			// LeftTries is always 3 in this stub, and a rejected PIN type uses up nothing, unlike
			// a real Konnektor, which reports the card's remaining tries.
			return "<VerifyPinResponse>" + ok + "<PinResult>" + (right ? "OK" : "REJECTED") + "</PinResult><LeftTries>3</LeftTries></VerifyPinResponse>";
		}
		if (name.equals("ReadCardCertificate")) {
			StringBuilder out = new StringBuilder("<ReadCardCertificateResponse>" + ok + "<X509DataInfoList>");
			for (byte[] der : card.certs.getOrDefault(text(doc, "CertRef"), List.of()))
				out.append("<X509DataInfo><X509Data><X509Certificate>").append(Base64.getEncoder().encodeToString(der))
						.append("</X509Certificate></X509Data></X509DataInfo>");
			return out + "</X509DataInfoList></ReadCardCertificateResponse>";
		}
		if (name.equals("ExternalAuthenticate")) {
			if (!"RSASSA-PKCS1-v1_5".equals(text(doc, "SignatureSchemes")))
				throw new Exception("Unsupported signature scheme " + text(doc, "SignatureSchemes"));
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initSign(card.authKey);
			s.update(Base64.getDecoder().decode(text(doc, "Base64Data")));
			return "<ExternalAuthenticateResponse>" + ok + "<SignatureObject><Base64Signature>" + Base64.getEncoder().encodeToString(s.sign())
					+ "</Base64Signature></SignatureObject></ExternalAuthenticateResponse>";
		}
		throw new Exception("Unknown operation " + name);
	}
}
