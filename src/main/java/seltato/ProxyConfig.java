package seltato;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** An HTTP proxy for outgoing requests. */
public class ProxyConfig {

	final Proxy proxy;

	public ProxyConfig(String host, int port) {
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}
}
