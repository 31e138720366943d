/*
 * Delegates to ByteUtil.equals, plain Arrays.equals, not the constant-time areEqual.
 */
package seltato;

/** Array helpers. */
public class ArrayUtil {

	public static boolean areEqual(byte[] a, byte[] b) {
		return ByteUtil.equals(a, b);
	}
}
