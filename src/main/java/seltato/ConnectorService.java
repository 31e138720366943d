package seltato;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The SOAP client of a gematik Konnektor, with the Konnektor settings of the card reader: the URL
 * (the base of the service endpoints <url>/EventService, CardService, CertificateService and
 * AuthSignatureService), the call context (mandant, client system, workplace, user), HTTP basic
 * authentication, the pinned TLS certificate (any when none is set) and the PKCS#12 key for TLS
 * client authentication.
 */
public class ConnectorService {

	static final String CONN = "http://ws.gematik.de/conn/";

	private final CardReader settings;

	public ConnectorService(CardReader settings) {
		this.settings = settings;
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Calls an operation and returns the reply; a SOAP fault or a status other than OK throws. */
	private Document call(String service, String version, String operation, String body) throws Exception {
		String user = settings.getUserId();
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:m=\"" + CONN + "ConnectorCommon/v5.0\" xmlns:c=\"" + CONN + "ConnectorContext/v2.0\"><soap:Body><s:" + operation
				+ " xmlns:s=\"" + CONN + service + "/" + version + "\"><c:Context><m:MandantId>" + xml(settings.getMandantId())
				+ "</m:MandantId><m:ClientSystemId>" + xml(settings.getClientSystemId()) + "</m:ClientSystemId><m:WorkplaceId>"
				+ xml(settings.getWorkplaceId()) + "</m:WorkplaceId>" + (user == null || user.isEmpty() ? "" : "<m:UserId>" + xml(user) + "</m:UserId>")
				+ "</c:Context>" + body + "</s:" + operation + "></soap:Body></soap:Envelope>";
		Map<String, String> headers = new HashMap<>();
		headers.put("SOAPAction", "\"" + CONN + service + "/" + version + "#" + operation + "\"");
		if (settings.getBasicAuthUser() != null && !settings.getBasicAuthUser().isEmpty())
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(settings.getBasicAuthUser() + ":" + settings.getBasicAuthPassword()).getBytes(StandardCharsets.UTF_8)));
		HttpClient http = new HttpClient(settings.getConnectorUrl() + "/" + service, 30, headers, envelope.getBytes(StandardCharsets.UTF_8),
				"text/xml; charset=UTF-8");
		try {
			byte[] key = settings.getClientAuthKeyBytes();
			if (key != null && http.conn instanceof HttpsURLConnection) {
				KeyStore ks = new KeyStoreSource(key, null).load(settings.getClientAuthPassword());
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, settings.getClientAuthPassword().toCharArray());
				SSLContext tls = SSLContext.getInstance("TLS");
				tls.init(kmf.getKeyManagers(), new javax.net.ssl.TrustManager[] { HttpClient.ACCEPT_ALL }, null);
				((HttpsURLConnection) http.conn).setSSLSocketFactory(tls.getSocketFactory());
			}
			http.connect();
			byte[] pinned = settings.getTlsCertBytes();
			byte[][] server = http.getServerCertificates();
			if (pinned != null && (server == null || !Arrays.equals(pinned, server[0])))
				throw new AuthException("The Konnektor's TLS certificate is not the configured one.");
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document reply = f.newDocumentBuilder().parse(new ByteArrayInputStream(http.getResponse().getContent()));
			List<String> status = texts(reply, "Result");
			if (!status.isEmpty() && !"OK".equals(status.get(0)))
				throw new AuthException(operation + " failed: " + status.get(0));
			return reply;
		} finally {
			http.close();
		}
	}

	/** The texts of the elements with this local name, in document order. */
	static List<String> texts(Document doc, String localName) {
		NodeList nodes = doc.getElementsByTagNameNS("*", localName);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++)
			out.add(nodes.item(i).getTextContent().trim());
		return out;
	}

	/** The cards in the Konnektor's card terminals (EventService GetCards). */
	public SmartCard[] getCards() throws Exception {
		Document reply = call("EventService", "v7.2", "GetCards", "<s:MandantWide>false</s:MandantWide>");
		List<String> handles = texts(reply, "CardHandle"), types = texts(reply, "CardType"), iccsns = texts(reply, "Iccsn"),
				terminals = texts(reply, "CtId"), slots = texts(reply, "SlotId");
		SmartCard[] cards = new SmartCard[handles.size()];
		for (int i = 0; i < cards.length; i++)
			cards[i] = new SmartCard(handles.get(i), types.get(i), iccsns.get(i), terminals.get(i), slots.get(i), this);
		return cards;
	}

	/**
	 * Signs the SHA-256 hash of the data with the card's authentication key (AuthSignatureService
	 * ExternalAuthenticate); the DigestInfo is sent for RSASSA-PKCS1-v1_5.
	 * @param pss true: RSASSA-PSS is asked for
	 */
	public byte[] signData(String cardHandle, byte[] data, boolean pss) throws Exception {
		MessageDigest sha256 = new MessageDigest("SHA-256");
		sha256.update(data);
		byte[] hash = sha256.digest(), toSign = hash;
		if (!pss) {
			toSign = Arrays.copyOf(BaseCard.SHA256_PREFIX, BaseCard.SHA256_PREFIX.length + hash.length);
			System.arraycopy(hash, 0, toSign, BaseCard.SHA256_PREFIX.length, hash.length);
		}
		Document reply = call("AuthSignatureService", "v7.4", "ExternalAuthenticate", "<m:CardHandle>" + xml(cardHandle)
				+ "</m:CardHandle><s:OptionalInputs><SignatureSchemes>" + (pss ? "RSASSA-PSS" : "RSASSA-PKCS1-v1_5")
				+ "</SignatureSchemes></s:OptionalInputs><s:BinaryString><Base64Data>" + Base64.getEncoder().encodeToString(toSign)
				+ "</Base64Data></s:BinaryString>");
		return Base64.getDecoder().decode(texts(reply, "Base64Signature").get(0));
	}

	/** Has the PIN typed at the card terminal and verified (CardService VerifyPin); throws unless the result is OK. */
	public void verifyPin(String cardHandle, String pinType) throws Exception {
		Document reply = call("CardService", "v8.1", "VerifyPin", "<m:CardHandle>" + xml(cardHandle) + "</m:CardHandle><s:PinTyp>"
				+ xml(pinType) + "</s:PinTyp>");
		List<String> result = texts(reply, "PinResult");
		if (result.isEmpty() || !"OK".equals(result.get(0)))
			throw new AuthException("PIN verification " + (result.isEmpty() ? "failed" : result.get(0)) + ", tries left: " + texts(reply, "LeftTries"));
	}

	/** The card's certificates (CertificateService ReadCardCertificate), e.g. C.AUT. */
	public byte[][] readCertificates(String cardHandle, String[] certRefs) throws Exception {
		StringBuilder refs = new StringBuilder();
		for (String ref : certRefs)
			refs.append("<CertRef>").append(xml(ref)).append("</CertRef>");
		Document reply = call("CertificateService", "v6.0", "ReadCardCertificate", "<m:CardHandle>" + xml(cardHandle)
				+ "</m:CardHandle><s:CertRefList>" + refs + "</s:CertRefList>");
		List<String> certs = texts(reply, "X509Certificate");
		byte[][] out = new byte[certs.size()][];
		for (int i = 0; i < out.length; i++)
			out[i] = Base64.getDecoder().decode(certs.get(i));
		return out;
	}
}
