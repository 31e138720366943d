package seltato;

import java.util.HexFormat;

/** Hex encoding, upper case without separators. */
public class Hex {

	public static String encode(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}
}
