package seltato;

/** SecRouter to client: the session ID and the challenge to sign. */
public class ChallengeResponse extends ProtocolMessage {

	public ChallengeResponse(String sessionId, byte[] challenge) {
		super(sessionId, challenge);
	}

	public String getSessionId() {
		return (String) fields[0];
	}

	public byte[] getChallenge() {
		return (byte[]) fields[1];
	}
}
