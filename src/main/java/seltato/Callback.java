package seltato;

/** The hosting program's callback; the authenticator only hands it on. */
public interface Callback {
}
