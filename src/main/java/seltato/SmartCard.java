package seltato;

/** A card in a card terminal of a gematik Konnektor. */
public class SmartCard {
}
