package seltato;

/** The holder of the card reader and connector settings, which it saves. */
public interface SeltaToListener {

	CardReader getCardReader();

	/** Saves the card reader's settings. */
	void saveConfig();
}
