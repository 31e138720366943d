package seltato;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTPS POST to the SecRouter. The TLS layer accepts any server certificate and host name;
 * the caller checks getServerCertificates() itself before it reads the response.
 */
public class HttpClient extends HttpConnection {

	static final TrustManager ACCEPT_ALL = new X509TrustManager() {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	/** @param headers further request headers, or null */
	public HttpClient(String url, int connectTimeoutSeconds, Map headers, byte[] body, String contentType) throws IOException {
		super(url, null, body, contentType, Integer.MAX_VALUE);
		conn.setConnectTimeout(connectTimeoutSeconds * 1000);
		if (headers != null)
			for (Object key : headers.keySet())
				conn.setRequestProperty(key.toString(), String.valueOf(headers.get(key)));
		if (conn instanceof HttpsURLConnection) {
			try {
				SSLContext tls = SSLContext.getInstance("TLS");
				tls.init(null, new TrustManager[] { ACCEPT_ALL }, new SecureRandom());
				((HttpsURLConnection) conn).setSSLSocketFactory(tls.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
			} catch (Exception e) {
				throw new IOException("TLS cannot be set up: " + e, e);
			}
		}
	}
}
