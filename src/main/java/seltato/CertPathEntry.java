package seltato;

/** A certificate that can stand in a certification path. */
public abstract class CertPathEntry extends BaseCert {
}
