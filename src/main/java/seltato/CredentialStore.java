package seltato;

/** A store of credentials. */
public interface CredentialStore {
}
