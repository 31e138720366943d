package seltato;

import java.io.IOException;

/** An OCSP request by HTTP POST, through a proxy when one is configured, with timeouts in ms. */
public class ProxyConnection extends HttpConnection {

	public ProxyConnection(String url, ProxyConfig proxy, int connectTimeout, int readTimeout, int maxResponseSize, byte[] request)
			throws IOException {
		super(url, proxy == null ? null : proxy.proxy, request, "application/ocsp-request", maxResponseSize);
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
	}
}
