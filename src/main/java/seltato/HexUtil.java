package seltato;

/** Hex encoding in the same format as {@link Hex}. */
public class HexUtil {

	public static String toHex(byte[] data) {
		return Hex.encode(data);
	}
}
