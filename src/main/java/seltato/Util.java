package seltato;

import java.util.Vector;

/** Helpers for byte arrays and the Vectors of events and messages. */
public class Util {

	public static boolean equals(byte[] a, byte[] b) {
		return ByteUtil.equals(a, b);
	}

	/** Appends every element of from to to. */
	public static void append(Vector from, Vector to) {
		to.addAll(from);
	}

	/** Inserts every element of from into to at index, keeping their order. */
	public static void insert(Vector from, Vector to, int index) {
		to.addAll(index, from);
	}
}
