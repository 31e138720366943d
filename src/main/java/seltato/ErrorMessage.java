package seltato;

/** SecRouter to client: a return code (1: no error) and its message. */
public class ErrorMessage extends ProtocolMessage {

	public ErrorMessage(int returnCode, String message) {
		super(returnCode, message);
	}

	public int getReturnCode() {
		return (Integer) fields[0];
	}

	public String getMessage() {
		return (String) fields[1];
	}
}
