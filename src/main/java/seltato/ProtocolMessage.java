package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A message between the client and the SecRouter. Wire format: version 1, the type (the index in
 * TYPES plus 1), the field count, then each field as a tag (0 null, 1 String, 2 bytes, 3 boolean,
 * 4 int) and its value; strings and bytes with a 4-byte length, strings in UTF-8.
 */
public abstract class ProtocolMessage {

	private static final List<Class<? extends ProtocolMessage>> TYPES = Arrays.asList(ChallengeRequest.class, ChallengeResponse.class,
			SignedResponseRequest.class, SessionCookieMessage.class, SecSignIdLoginRequest.class, SecSignIdLoginResponse.class,
			LoginStateRequest.class, LoginStateResponse.class, CancelLoginRequest.class, UserNotification.class, ErrorMessage.class);

	/** The fields in the order of the message's constructor. */
	protected final Object[] fields;

	protected ProtocolMessage(Object... fields) {
		this.fields = fields;
	}

	public String getType() {
		return getClass().getSimpleName();
	}

	public byte[] getPayload() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(TYPES.indexOf(getClass()) + 1);
		out.writeByte(fields.length);
		for (Object f : fields) {
			byte[] data = f instanceof String ? ((String) f).getBytes(StandardCharsets.UTF_8) : f instanceof byte[] ? (byte[]) f : null;
			out.writeByte(f == null ? 0 : f instanceof String ? 1 : f instanceof byte[] ? 2 : f instanceof Boolean ? 3 : 4);
			if (data != null) {
				out.writeInt(data.length);
				out.write(data);
			} else if (f instanceof Boolean) {
				out.writeBoolean((Boolean) f);
			} else if (f != null) {
				out.writeInt((Integer) f);
			}
		}
		return bytes.toByteArray();
	}

	/** @throws IOException for an unknown version or type, truncated data or trailing bytes */
	public static ProtocolMessage parse(byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		int version = in.readUnsignedByte(), type = in.readUnsignedByte();
		if (version != 1 || type < 1 || type > TYPES.size())
			throw new IOException("Unknown message version " + version + " or type " + type);
		Object[] values = new Object[in.readUnsignedByte()];
		for (int i = 0; i < values.length; i++) {
			int tag = in.readUnsignedByte();
			if (tag == 1 || tag == 2) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				values[i] = tag == 1 ? new String(data, StandardCharsets.UTF_8) : data;
			} else if (tag == 3) {
				values[i] = in.readBoolean();
			} else if (tag == 4) {
				values[i] = in.readInt();
			} else if (tag != 0) {
				throw new IOException("Unknown field tag " + tag);
			}
		}
		if (in.available() > 0)
			throw new IOException("Trailing bytes after the message");
		try {
			return (ProtocolMessage) TYPES.get(type - 1).getConstructors()[0].newInstance(values);
		} catch (Exception e) {
			throw new IOException("Fields do not fit message " + TYPES.get(type - 1).getSimpleName() + ": " + e);
		}
	}
}
