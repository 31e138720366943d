package seltato;

/** Client to SecRouter: the signature over the challenge and the target path. */
public class SignedResponseRequest extends ProtocolMessage {

	public SignedResponseRequest(String sessionId, byte[] signature, String targetPath) {
		super(sessionId, signature, targetPath);
	}

	public String getSessionId() {
		return (String) fields[0];
	}

	public byte[] getSignature() {
		return (byte[]) fields[1];
	}
}
