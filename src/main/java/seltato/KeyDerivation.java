/*
 * Derives key material from a shared secret in the ANSI X9.63 style: each round hashes the secret,
 * a 4-byte counter starting at 1 and the optional sharedInfo, and the digests are joined and cut
 * to keyDataLen bytes.
 */
package seltato;

public class KeyDerivation {

    public static byte[] deriveKey(byte[] sharedSecret, int keyDataLen, byte[] sharedInfo, Digest digest) {
        if (null == sharedSecret) {
            throw new NullPointerException("The shared secret for X9.63 key derivation is null.");
        } else {
            int sharedSecretLen = sharedSecret.length;
            int sharedInfoLen = null == sharedInfo ? 0 : sharedInfo.length;
            // Layout is secret, four counter bytes, then sharedInfo; a null sharedInfo is simply
            // left out.
            byte[] input = new byte[sharedSecretLen + sharedInfoLen + 4];
            System.arraycopy(sharedSecret, 0, input, 0, sharedSecretLen);
            if (null != sharedInfo) {
                System.arraycopy(sharedInfo, 0, input, sharedSecretLen + 4, sharedInfoLen);
            }

            int digestLen = digest.getDigestSize();
            // Rounds up keyDataLen to whole digests: 40 bytes with a 32-byte digest gives 2
            // rounds, the second copying only 8 bytes; 0 gives no rounds and an empty array.
            int rounds = (keyDataLen + digestLen - 1) / digestLen;
            if (rounds > 255) {
                throw new IllegalArgumentException("X.93 key derivation keyDataLen " + keyDataLen + " too large.");
            } else {
                byte[] keyData = new byte[keyDataLen];

                for (int counter = 0; counter < rounds; ++counter) {
                    // Only the counter's low byte is written; the three high bytes stay zero,
                    // which is why more than 255 rounds are refused.
                    input[sharedSecretLen + 3] = (byte) (counter + 1);
                    digest.reset();
                    digest.update(input);
                    byte[] digestBytes = digest.doFinal();
                    System.arraycopy(digestBytes, 0, keyData, counter * digestLen, Math.min(digestLen, keyDataLen - counter * digestLen));
                }

                return keyData;
            }
        }
    }
}
