package seltato;

/** Client to SecRouter: cancels the SecSign ID login session. */
public class CancelLoginRequest extends ProtocolMessage {

	public CancelLoginRequest(String sessionId) {
		super(sessionId);
	}

	public String getSessionId() {
		return (String) fields[0];
	}
}
