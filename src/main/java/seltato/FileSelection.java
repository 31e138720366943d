/*
 * Result of a file choice: a directory and a file name.
 */
package seltato;

public interface FileSelection
{

	public abstract String getDirectory();

	public abstract String getFileName();

}
