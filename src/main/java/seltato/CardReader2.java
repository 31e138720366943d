package seltato;

/** A card reader attached to this computer; a card at a Konnektor has none. */
public interface CardReader2 {
}
