/*
 * Wraps a card identified by its image ID and handles selecting its signature application, reading
 * the certificate serial number and deciphering through the card. createForImage is the entry
 * point: it reads the image ID, picks this class or LimitedStarcosCard, and logs which one it
 * detected. Once the application is selected, selectApplication keeps the inherited
 * selectedApplication value at 2, so repeat calls send no command.
 */
package seltato;

/**
 * Wrapper for a BNotK Starcos 3.5 class card.
 *
 * @see         BaseCard
 */
public class Starcos35Card extends BaseCard implements SignatureCapable
{
    /**
     * createForImage compares these image IDs byte for byte, and any other ID is rejected.
     */
    private static final byte[] imageIdLimited100 = new byte[] { 2, 0, 0, 9 };
    private static final byte[] imageIdUnlimited  = new byte[] { 2, 0, 0, 8 };

    /**
     * Wrap a BNotK Starcos 3.5 card.
     * 
     * @param _cardConn The connection object used to access the card.
     * @return an instance of Starcos35Card or LimitedStarcosCard, depending on the
     * imageID read from the card.
     * @throws CardResponseException if an error occurs while creating the card wrapper.
     * @throws AuthException if an error occurs while reading the imageID from the card,
     * or if the imageID is unknown.
     */
    public static Starcos35Card createForImage(CardConnection _cardConn)
        throws CardResponseException, AuthException
    {
        byte[] imageId;
        try {
            // Any failure reading the ID, checked or not, becomes an AuthException carrying the
            // cause's message.
            imageId = _cardConn.readImageId();
        } catch (Exception cex) {
            throw new AuthException("Could not get BNotK Starcos 3.5 image ID: " + cex.getMessage());
        }

        Starcos35Card retval;
        String signCountInf;
        if (ArrayUtil.areEqual(imageId, imageIdLimited100)) {
            signCountInf = "100";
            retval = new LimitedStarcosCard(_cardConn);
        } else if (ArrayUtil.areEqual(imageId, imageIdUnlimited)) {
            signCountInf = "unlimited";
            retval = new Starcos35Card(_cardConn);
        } else {
            // The exception message includes the unmatched ID in hex.
            throw new AuthException("Starcos 3.5 card with unknown imageID: " + HexUtil.toHex(imageId));
        }

        Logger.info("Detected BNotK Starcos 3.5 card " + signCountInf);
        return retval;
    }

    /**
     * Wrap a Starcos 3.5 card.
     * Protected, use {@link Starcos35Card#createForImage}.
     * 
     * @param _cardConn The connection object used to access the card.
     * @throws CardResponseException if the card returns an error.
     * @throws AuthException if an error occurs accessing the card.
     */
    protected Starcos35Card(CardConnection _cardConn)
        throws CardResponseException, AuthException
    {
        super(_cardConn, 6, true);
    }

    @Override
    protected void selectApplication()
        throws CardResponseException, AuthException
    {
        // The value 2 marks this application as the current selection; any other value means a
        // root select must come first.
        if (selectedApplication != 2) {
            // application not selected yet
            selectRoot();
        } else {
            // no need to select the application again
            return;
        }

        // select the application by its AID
        byte[] cmd = new byte[] { 0x00, (byte) 0xA4, 0x04, 0x0C,
                // length of the AID
                0x0A,
                // AID
                (byte) 0xA0, 0x00, 0x00, 0x01, 0x67, 0x45, 0x53, 0x49, 0x47, 0x4E,
        };
        
        // Sends an ISO 7816-4 SELECT (INS A4) by name (P1 04) with no response data requested (P2
        // 0C), followed by the 10-byte AID. The reply is expected to hold only the status word.
        byte[] resp = sendApdu(cmd);
        // The last two bytes must be 90 00. Any other status word is thrown with both bytes, and
        // selectedApplication stays unchanged, so the next call starts again from the root.
        if ((byte) 0x90!=resp[resp.length-2] || 0x00!=resp[resp.length-1]) {
            throw new CardResponseException(resp[resp.length-2], resp[resp.length-1], Messages.get(13000044));
        }
        selectedApplication = 2;
    }

    /**
     * Return the serial number of the signature certificate,
     * or null if it cannot be read.
     */
    @Override
    public String readSerialNumber()
    {
        // Any failure, including a certificate that cannot be parsed, is logged and turned into
        // null, so callers must handle null rather than an exception.
        try {
            byte[] cert = readSignatureCertificate();
            if (null == cert) {
                return null;
            }
            return new X509Cert(cert).getSerialNumber().asText();
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.warning("Could not read the serial number from the BNotK 3.5 multi signature certificate: " + ex.getMessage());
        }
        return null;
    }

    @Override
    public byte[] decrypt(byte[] encryptedData)
        throws CardResponseException, AuthException
    {
        // Every decryption runs prepareOperation before decipher is called with the data and the
        // fixed value 0x82.
        prepareOperation();
        return decipher(encryptedData, 0x82);
    }

    @Override
    public String getName() {
        return "BNotK 3.5 multi";
    }

    /**
     * No limit is reported for the unlimited card; LimitedStarcosCard overrides this with its
     * remaining count.
     */
    public int getMaxAttempts() {
        return Integer.MAX_VALUE;
    }
}
