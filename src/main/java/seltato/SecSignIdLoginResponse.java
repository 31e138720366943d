package seltato;

/** SecRouter to client: the SecSign ID login session was started. */
public class SecSignIdLoginResponse extends ProtocolMessage {

	public SecSignIdLoginResponse(String authSessionId) {
		super(authSessionId);
	}
}
