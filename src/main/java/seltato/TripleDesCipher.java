package seltato;

public class TripleDesCipher extends BlockCipher {

    private DesEngine firstDes;
    private DesEngine secondDes;
    private DesEngine thirdDes;

    private short mode = 0;

    public TripleDesCipher() {

        firstDes = new DesEngine();
        secondDes = new DesEngine();
        thirdDes = new DesEngine();

    }


    /**
     * Initializes the cipher for encryption (encrypt, decrypt, encrypt with the three key parts).
     * @param key the 24 byte key
     * @throws CryptoException if the key is null or not 24 bytes long
     */
    public void initEncrypt(byte[] key) throws CryptoException {

        byte[] first = extractKey(key, 0);
        byte[] second = extractKey(key, 1);
        byte[] third = extractKey(key, 2);

        firstDes.initEncrypt(first);
        secondDes.initDecrypt(second);
        thirdDes.initEncrypt(third);

        mode = 1;
    }


    /**
     * Initializes the cipher for decryption (key parts applied in reverse order).
     * @param key the 24 byte key
     * @throws CryptoException if the key is null or not 24 bytes long
     */
    public void initDecrypt(byte[] key) throws CryptoException {

        byte[] first = extractKey(key, 0);
        byte[] second = extractKey(key, 1);
        byte[] third = extractKey(key, 2);

        firstDes.initDecrypt(third);
        secondDes.initEncrypt(second);
        thirdDes.initDecrypt(first);

        mode = 2;
    }


    /**
     * Runs the whole input through the three DES engines in turn.
     * @param input the data to process
     * @param output receives the result
     * @param outOffset the offset in the output
     * @return the amount returned by the last engine
     */
    protected int processBlock(byte[] input, int offset, int size, byte[] output, int outOffset) {
        byte[] interim1 = new byte[input.length];
        firstDes.processBlock(input, 0, input.length, interim1, 0);

        byte[] interim2 = new byte[input.length];
        secondDes.processBlock(interim1, 0, interim1.length, interim2, 0);

        return thirdDes.processBlock(interim2, 0, interim2.length, output, outOffset);
    }


    private final byte[] extractKey(byte[] key, int partIndex) throws CryptoException  {

        if(key==null) {
            throw new CryptoException("TripDes: Null user key");
        }

        if(key.length!=24) {
            throw new CryptoException("TripDes: Invalid user key length");
        }

        byte[] part = new byte[8];
        System.arraycopy(key, 8 * partIndex, part, 0, 8);

        return part;
    }


    /**
     * Gets the block size of the cipher.
     * @return  The Cipher's expected block size.
     */
    @Override
    public int getBlockSize()
    {
        return 8;
    }


    /**
     * Encrypts the given input
     * @param input the raw data
     * @return the encrypted data
     * @throws RuntimeException if the cipher is in decrypt mode
     */
    @Override
    public byte[] encrypt(byte[] input) {

        if(mode==2) {
            throw new RuntimeException("3DES in decrypt mode");
        }

        byte[] output = new byte[8];

        processBlock(input, 0, input.length, output, 0);

        return output;

    }


    /**
     * Decrypts the given input
     * @param input the encrypted data
     * @return the decrypted data
     * @throws RuntimeException if the cipher is in encrypt mode
     */
    @Override
    public byte[] decrypt(byte[] input) {

        if(mode==1) {
            throw new RuntimeException("3DES in encrypt mode");
        }

        byte[] output = new byte[8];

        processBlock(input, 0, input.length, output, 0);

        return output;

    }
}
