package seltato;

/** A stored login session; the callers pass none. */
public interface Session {
}
