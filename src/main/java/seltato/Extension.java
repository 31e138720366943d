package seltato;

/** A decoded extension; the subclass matches the extension's OID. */
public abstract class Extension {
}
