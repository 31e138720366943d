package seltato;

/** SecRouter to client: the state of the SecSign ID login and, once accepted, the session cookie. */
public class LoginStateResponse extends ProtocolMessage {

	public static final int PENDING = 0, ACCEPTED = 1, DENIED = 2, CANCELED = 3;

	public LoginStateResponse(int state, String cookie) {
		super(state, cookie);
	}

	public int getState() {
		return (Integer) fields[0];
	}

	public String getCookie() {
		return (String) fields[1];
	}
}
