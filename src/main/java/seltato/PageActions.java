package seltato;

/** Marks a page that ProcessManager shows by name. */
public interface PageActions {
}
