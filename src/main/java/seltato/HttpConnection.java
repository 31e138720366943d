/*
 * Wraps one HttpURLConnection for a single request. The constructor opens it and sets POST when
 * there is a body. connect() reaches the server, and receive() writes the body and reads the whole
 * reply into memory under a size cap. getServerCertificates() exposes the TLS chain, and close()
 * releases the connection.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/** An HTTP request: connect, then receive the reply to the body sent (POST) or to a GET. */
public abstract class HttpConnection {

	protected final HttpURLConnection conn;
	private final byte[] body;
	private final int maxResponseSize;

	protected HttpConnection(String url, Proxy proxy, byte[] body, String contentType, int maxResponseSize) throws IOException {
		URL u = new URL(url);
		conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
		this.body = body;
		this.maxResponseSize = maxResponseSize;
		// Without a body the method stays the default GET and no output stream is used.
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
		}
	}

	public void connect() throws IOException {
		conn.connect();
	}

	/** Sends the body, if any, and reads the reply, at most maxResponseSize bytes. */
	public HttpReply receive() throws IOException {
		if (body != null) {
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		int code = conn.getResponseCode();
		// Any status other than 200, including other 2xx codes, is an error, and the reply body is
		// then not read.
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP status " + code + " from " + conn.getURL());
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				reply.write(buf, 0, n);
				// Checked after each chunk, so a returned body never exceeds maxResponseSize; with
				// a cap of 100, a first read of 4096 bytes throws at once.
				if (reply.size() > maxResponseSize)
					throw new IOException("HTTP reply larger than " + maxResponseSize + " bytes");
			}
		}
		return new HttpReply(reply.toByteArray());
	}

	public HttpReply getResponse() throws IOException {
		return receive();
	}

	/** The DER certificates of the TLS server, end entity first; null without TLS. */
	public byte[][] getServerCertificates() throws AuthException {
		if (!(conn instanceof javax.net.ssl.HttpsURLConnection))
			return null;
		// Before the connection is established this call fails, which surfaces as AuthException.
		try {
			java.security.cert.Certificate[] certs = ((javax.net.ssl.HttpsURLConnection) conn).getServerCertificates();
			byte[][] der = new byte[certs.length][];
			for (int i = 0; i < certs.length; i++)
				der[i] = certs[i].getEncoded();
			return der;
		} catch (Exception e) {
			throw new AuthException("No TLS server certificates: " + e.getMessage());
		}
	}

	public void close() {
		conn.disconnect();
	}
}
