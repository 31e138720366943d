package seltato;

/** Login options; the callers pass none. */
public class Options {
}
