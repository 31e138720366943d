package seltato;

/** The program-wide registry of the active settings holder. */
public class SeltaToRegistry {

	private static SeltaToListener listener;

	public static void register(SeltaToListener l) {
		listener = l;
	}

	/** The registered settings holder, or null. */
	public static SeltaToListener get() {
		return listener;
	}
}
