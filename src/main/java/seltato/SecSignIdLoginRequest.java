package seltato;

/** Client to SecRouter: starts a login with a SecSign ID at a SecSign ID server. */
public class SecSignIdLoginRequest extends ProtocolMessage {

	public SecSignIdLoginRequest(String sessionId, String secSignId, String serverName, int serverPort) {
		super(sessionId, secSignId, serverName, serverPort);
	}

	public String getSessionId() {
		return (String) fields[0];
	}

	public String getSecSignId() {
		return (String) fields[1];
	}
}
