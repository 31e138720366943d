package seltato;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** An OCSP request by HTTP GET: the Base64 DER request, URL-encoded, appended to the URL. */
public class SimpleConnection extends HttpConnection {

	public SimpleConnection(String url, int maxResponseSize, byte[] request) throws IOException {
		super(url + (url.endsWith("/") ? "" : "/")
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(request), StandardCharsets.US_ASCII), null, null, null,
				maxResponseSize);
	}
}
