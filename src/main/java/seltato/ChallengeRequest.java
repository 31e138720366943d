package seltato;

/** Client to SecRouter: the authentication certificate, asking for a challenge. */
public class ChallengeRequest extends ProtocolMessage {

	public ChallengeRequest(String sessionId, byte[] certificate) {
		super(sessionId, certificate);
	}

	public byte[] getCertificate() {
		return (byte[]) fields[1];
	}
}
