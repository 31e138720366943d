package seltato;

/** A hash function: update, then doFinal. */
public interface Digest {

	int getDigestSize();

	void reset();

	void update(byte[] data);

	byte[] doFinal();
}
