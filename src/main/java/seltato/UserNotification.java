package seltato;

/** Client to SecRouter: the user cancelled the login, or an error occurred. */
public class UserNotification extends ProtocolMessage {

	public UserNotification(String sessionId, boolean canceled, String errorMessage) {
		super(sessionId, canceled, errorMessage);
	}

	public String getSessionId() {
		return (String) fields[0];
	}

	public boolean isCanceled() {
		return (Boolean) fields[1];
	}

	public String getErrorMessage() {
		return (String) fields[2];
	}
}
