package seltato;

/** A block cipher that encrypts and decrypts one block at a time. */
public abstract class BlockCipher {

	public abstract int getBlockSize();

	public abstract byte[] encrypt(byte[] block);

	public abstract byte[] decrypt(byte[] block);
}
