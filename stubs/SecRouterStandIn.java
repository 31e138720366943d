/*
 * Stand-in for the SecRouter server: an HTTPS server on localhost at /~~~SecRouterMsg~~~ that
 * answers the client's protocol messages. Card login: a random challenge per new session, the
 * signature (SHA256withRSA) checked with the certificate sent, a random session cookie. SecSign
 * ID login: sessions that stay pending until decide() is called, from the console of StandIns
 * ("accept" / "deny"), which stands in for the SecSign ID app. Cancels and notifications are logged.
 */
package stubs;

import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


import com.sun.net.httpserver.HttpsServer;

import seltato.*;

public class SecRouterStandIn {

	private final HttpsServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
	/** Every message received, in order. */
	public final List<ProtocolMessage> received = new ArrayList<>();
	/** The session cookies handed out. */
	public final List<String> cookies = new ArrayList<>();
	/** The SecSign ID session waiting for a decision, or null. */
	public volatile String pending;

	/** Starts the server on 127.0.0.1 at the port (0: a free one) with the TLS key and chain. */
	public SecRouterStandIn(int port, PrivateKey key, X509Certificate... chain) throws Exception {
		server = TestPki.httpsServer(port, key, chain);
		server.createContext("/~~~SecRouterMsg~~~", ex -> {
			byte[] reply;
			try {
				ProtocolMessage m = ProtocolMessage.parse(ex.getRequestBody().readAllBytes());
				synchronized (received) {
					received.add(m);
				}
				System.out.println("SecRouter received " + m.getType());
				reply = answer(m).getPayload();
			} catch (Exception e) {
				reply = new ErrorMessage(3, "Bad request: " + e).getPayload();
			}
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String newId() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	/** Accepts or denies the SecSign ID login of the session. */
	public void decide(String sessionId, boolean accept) {
		Object[] s = sessions.get(sessionId);
		synchronized (s) {
			s[0] = accept ? LoginStateResponse.ACCEPTED : LoginStateResponse.DENIED;
			s[1] = accept ? cookie() : null;
			s.notifyAll();
		}
		pending = null;
	}

	private synchronized String cookie() {
		String c = newId();
		cookies.add(c);
		return c;
	}

	private ProtocolMessage answer(ProtocolMessage m) throws Exception {
		if (m instanceof ChallengeRequest) {
			byte[] challenge = new byte[32];
			random.nextBytes(challenge);
			String id = newId();
			sessions.put(id, new Object[] { challenge, ((ChallengeRequest) m).getCertificate() });
			return new ChallengeResponse(id, challenge);
		}
		if (m instanceof SignedResponseRequest) {
			SignedResponseRequest r = (SignedResponseRequest) m;
			Object[] s = sessions.remove(String.valueOf(r.getSessionId()));
			if (s == null)
				return new ErrorMessage(2, "Unknown session");
			Signature v = Signature.getInstance("SHA256withRSA");
			v.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((byte[]) s[1])));
			v.update((byte[]) s[0]);
			return v.verify(r.getSignature()) ? new SessionCookieMessage(cookie()) : new ErrorMessage(2, "The signature is invalid.");
		}
		if (m instanceof SecSignIdLoginRequest) {
			SecSignIdLoginRequest r = (SecSignIdLoginRequest) m;
			sessions.put(String.valueOf(r.getSessionId()), new Object[] { LoginStateResponse.PENDING, null });
			pending = r.getSessionId();
			System.out.println("SecSign ID " + r.getSecSignId() + " asks to log in (session " + pending + "): type accept or deny");
			return new SecSignIdLoginResponse(newId());
		}
		if (m instanceof LoginStateRequest) {
			LoginStateRequest r = (LoginStateRequest) m;
			Object[] s = sessions.get(String.valueOf(r.getSessionId()));
			if (s == null)
				return new ErrorMessage(2, "Unknown session");
			synchronized (s) {
				if (r.isWaitForChange() && s[0].equals(LoginStateResponse.PENDING))
					s.wait(30000);
				return new LoginStateResponse((Integer) s[0], (String) s[1]);
			}
		}
		if (m instanceof CancelLoginRequest) {
			Object[] s = sessions.get(String.valueOf(((CancelLoginRequest) m).getSessionId()));
			if (s != null)
				synchronized (s) {
					s[0] = LoginStateResponse.CANCELED;
					s.notifyAll();
				}
			System.out.println("SecSign ID login cancelled");
			return new ErrorMessage(1, "ok");
		}
		if (m instanceof UserNotification) {
			UserNotification n = (UserNotification) m;
			System.out.println("User notification: " + (n.isCanceled() ? "cancelled" : "error " + n.getErrorMessage()));
			return new ErrorMessage(1, "ok");
		}
		return new ErrorMessage(2, "Unexpected message " + m.getType());
	}
}
