package seltato;

/** SecRouter to client: the session cookie of a successful login. */
public class SessionCookieMessage extends ProtocolMessage {

	public SessionCookieMessage(String cookie) {
		super(cookie);
	}

	public String getCookie() {
		return (String) fields[0];
	}
}
