package seltato;

/** Client to SecRouter: asks for the state of the SecSign ID login, waiting for a change if asked to. */
public class LoginStateRequest extends ProtocolMessage {

	public LoginStateRequest(String sessionId, boolean waitForChange, String targetPath) {
		super(sessionId, waitForChange, targetPath);
	}

	public String getSessionId() {
		return (String) fields[0];
	}

	public boolean isWaitForChange() {
		return (Boolean) fields[1];
	}
}
