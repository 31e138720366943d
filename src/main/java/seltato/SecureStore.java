/*
 * Combines the CredentialStore and Session interfaces into one type, adding nothing.
 */
package seltato;

public interface SecureStore extends CredentialStore, Session
{
}
