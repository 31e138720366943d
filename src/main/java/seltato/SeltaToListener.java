package seltato;

/** The holder of the card reader and connector settings, which it saves. */
public interface SeltaToListener {

	CardReader getCardReader();
}
