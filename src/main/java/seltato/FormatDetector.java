package seltato;

import java.nio.charset.StandardCharsets;

/** Tells the format of signed data from its first bytes. */
public class FormatDetector {

	private static String start(byte[] data) {
		return new String(data, 0, Math.min(data.length, 64), StandardCharsets.ISO_8859_1).stripLeading();
	}

	public static boolean isPdf(byte[] data) {
		return start(data).startsWith("%PDF-");
	}

	/** PKCS#7 in PEM form. */
	public static boolean isPkcs7(byte[] data) {
		return start(data).startsWith("-----BEGIN PKCS7-----");
	}

	/** @param charset unused: the start of any XML document is ASCII */
	public static boolean isXml(byte[] data, String charset) {
		String s = start(data);
		return s.startsWith("<") || s.startsWith("\u00ef\u00bb\u00bf<");
	}
}
