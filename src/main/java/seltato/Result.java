package seltato;

/** The result holder of a login; the callers pass none. */
public class Result {
}
