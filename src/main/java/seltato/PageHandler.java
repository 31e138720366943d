package seltato;

/** Handles the pages of a login; the callers pass none. */
public interface PageHandler {
}
