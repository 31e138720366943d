package seltato;

import java.io.IOException;
import java.util.Arrays;

/** Byte array helpers. */
public class ByteUtil {

	/** Null-safe comparison of two byte arrays. */
	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	/** Comparison of two byte arrays in constant time, for MACs. */
	public static boolean areEqual(byte[] a, byte[] b) {
		return java.security.MessageDigest.isEqual(a, b);
	}

	/**
	 * Brings an unsigned big-endian value to exactly len bytes: left-pads with zeros or strips
	 * leading zero bytes.
	 * @throws IOException when the value does not fit into len bytes
	 */
	public static byte[] fitLength(byte[] value, int len) throws IOException {
		int start = 0;
		while (value.length - start > len && value[start] == 0)
			start++;
		if (value.length - start > len)
			throw new IOException("Value of " + (value.length - start) + " bytes does not fit into " + len + " bytes");
		byte[] out = new byte[len];
		System.arraycopy(value, start, out, len - (value.length - start), value.length - start);
		return out;
	}
}
