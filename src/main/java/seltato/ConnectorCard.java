/*
 * Presents a card that sits in a terminal reached through a connector service behind the same card
 * interfaces as a local card, passing on what the connector supports and refusing the rest. Every
 * remote call takes the card handle from the wrapped SmartCard and goes through its connector
 * service. Those calls cover signing with the authentication key, PIN verification and certificate
 * reads. Qualified signing, decryption and direct PIN entry always throw AuthException. Random
 * bytes come from a local SecureRandom, not from the card, and the only changing state is a flag
 * set after a successful remote PIN verification.
 */
package seltato;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Wrapper that allows the user to handle a card in a card terminal of a
 * connector the same way as a locally attached card.
 */
public class ConnectorCard
    extends ConnectionState
    implements SignatureCapable, DecryptionCapable, AuthenticatorCallbacks, PinCapable
{
    /**
     * Supplies the card handle, card type, identifiers and connector service used by every remote
     * operation.
     */
    private SmartCard card;
    /**
     * Local generator behind generateRandom, set once in the constructor.
     */
    private Random random;
    /**
     * Becomes true only after verifyPinEntry succeeds; nothing in this class sets it back to
     * false.
     */
    private boolean pinVerified = false;

    /**
     * Wrap a card attached to a connector.
     * 
     * @param _card The card attached to a connector.
     * @throws AuthException if an error occurs while connecting the card.
     */
    public ConnectorCard(SmartCard _card) throws AuthException {
        // No connection object is passed to the superclass, and getCardReader likewise returns
        // null.
        super(null);
        card = _card;
        random = new SecureRandomWrapper(new SecureRandom());
    }

    @Override
    public CardReader getCardReader() {
        return null;
    }

    /**
     * Qualified signatures are refused for connector cards; all three qualified variants throw the
     * same AuthException before touching any argument.
     */
    public byte[] signQualified(
            byte[] toSign, byte[] preamble, Digest digester,
            boolean usePKCS1_15, boolean mdtProtect, CredentialDialog credDlg)
        throws CardResponseException, AuthException
    {
        throw new AuthException("Qualified signature only possible with a locally attached card reader.");
    }

    @Override
    public byte[] signQualifiedWithHash(
            byte[] _hash, byte[] _expAlgID, Digest hasher,
            boolean usePKCS1_15, byte[] _securedHash)
        throws AuthException
    {
        throw new AuthException("Qualified signature only possible with a locally attached card reader.");
    }

    @Override
    public byte[] signQualifiedWithPinEntry(
            byte[] toSign, byte[] preamble, Digest digester,
            boolean usePKCS1_15, CredentialDialog credDlg)
        throws AuthException
    {
        throw new AuthException("Qualified signature only possible with a locally attached card reader.");
    }

    @Override
    public byte[] sign(byte[] toSign)
        throws AuthException
    {
        // The handle names the card on the connector and is also put into the error message, so a
        // failure can be matched to the card.
        String cardHandle = card.getCardHandle();
        try {
            // Any exception from the service, including runtime ones, is rethrown as AuthException
            // with only the cause's message, so the original stack trace is not kept.
            return card.getConnectorService().signData(cardHandle, toSign, false);
        } catch (Exception e) {
            throw new AuthException("Could not sign using the authentication key of the card with the handle " + cardHandle + " connected to the connector: " + e.getMessage());
        }
    }

    /**
     * PIN bytes are never sent to the connector; verifyPinEntry is the working path, and it passes
     * no PIN value at all.
     */
    @Override
    public void verifyPin(byte[] pin)
        throws AuthException
    {
        throw new AuthException("Qualified signature PIN verify only possible with a locally attached card reader.");
    }

    public void verifyPinSecure(CredentialDialog credDlg)
        throws CardResponseException, AuthException
    {
        throw new AuthException("Qualified signature PIN verify only possible with a locally attached card reader.");
    }

    /**
     * Has no effect for a connector card.
     */
    public void reset()
        throws CardResponseException, AuthException
    {
    }

    /**
     * No attempt limit is reported for a connector card.
     */
    public int getMaxAttempts() {
        return Integer.MAX_VALUE;
    }

    public void verifySecurePin(byte[] inputPIN)
        throws CardResponseException, AuthException
    {
        throw new AuthException("Only secure PIN entry allowed to verify the authentication PIN of a card in a card reader connected to the connector.");
    }

    /**
     * The dialog argument is not used; the connector is asked to verify the PIN itself, so no PIN
     * value passes through this class.
     */
    public boolean verifyPinEntry(CredentialDialog pinEntryDlg)
        throws CardResponseException, AuthException
    {
        String cardHandle = card.getCardHandle();
        // An SMC-B card type, matched case-insensitively, uses PIN type PIN.SMC; every other card
        // type uses PIN.CH, and so does a null type.
        boolean smcB = "SMC-B".equalsIgnoreCase(card.getCardType());
        String pinType = smcB? "PIN.SMC" : "PIN.CH";
        try {
            card.getConnectorService().verifyPin(cardHandle, pinType);
            // Set only when the connector call returns without throwing; the method never returns
            // false, and failures surface as AuthException.
            pinVerified = true;
            return true;
        } catch (Exception e) {
            throw new AuthException("Could not verify the authentication PIN of the card with the handle " + cardHandle + " connected to the connector: " + e.getMessage());
        }
    }

    public boolean isPinVerified() {
        return pinVerified;
    }

    @Override
    public byte[] readSignatureCertificate()
        throws CardResponseException, AuthException
    {
        // An SMC-B card yields its C.SIG certificate and any other type its C.QES certificate,
        // using the same case-insensitive test as verifyPinEntry.
        String certType = "SMC-B".equalsIgnoreCase(card.getCardType())? "C.SIG" : "C.QES";
        return readCertificate(certType);
    }

    @Override
    public byte[] readAuthCertificate()
        throws CardResponseException, AuthException
    {
        return readCertificate("C.AUT");
    }

    /**
     * Shared by the three certificate readers: it asks the connector for one certificate type and
     * insists on exactly one result. For example, a reply of two certificates throws AuthException
     * with a message starting "2 C.AUT certificates". A null reply or an empty array also throws.
     */
    private final byte[] readCertificate(String certType)
        throws AuthException
    {
        byte[][] certs;
        String cardHandle = card.getCardHandle();
        try {
            certs = card.getConnectorService().readCertificates(cardHandle, new String[] { certType });
        } catch (Exception e) {
            // Unlike sign and verifyPinEntry, this message leaves out the cause's message.
            throw new AuthException("Could not read the " + certType + " certificate from the connector for card handle " + cardHandle + ".");
        }
        if (null == certs) {
            throw new AuthException("No " + certType + " certificate received from the connector for card handle " + cardHandle + ".");
        }
        if (certs.length != 1) {
            throw new AuthException(certs.length + " " + certType + " certificates received from the connector for card handle " + cardHandle + " instead of 1.");
        }
        return certs[0];
    }

    @Override
    public byte[] decrypt(byte[] encryptedData)
        throws AuthException
    {
        throw new AuthException("Decryption only possible with a locally attached card reader.");
    }
    
    public byte[] readEncryptionCertificate()
        throws AuthException
    {
        return readCertificate("C.ENC");
    }

    @Override
    public byte[] generateRandom(int numBytes) {
        // A numBytes of zero gives an empty array; a negative count fails in the allocation with
        // NegativeArraySizeException.
        byte[] retval = new byte[numBytes];
        random.nextBytes(retval);
        return retval;
    }

    @Override
    public int getPinMinLength() {
        // The PIN length bounds of 6 to 8 also appear in getPinMinLengthValue and
        // getPinMaxLengthValue, so both pairs need to stay in step.
        return 6;
    }

    @Override
    public int getPinMaxLength() {
        return 8;
    }

    public String getPinLabel() {
        return "Verschlüsselungs-PIN";
    }

    public int getPinMinLengthValue() {
        return 6;
    }

    public int getPinMaxLengthValue() {
        return 8;
    }

    @Override
    public String getDescription() {
        // Built from card type and ICCSN; for example, type SMC-B with ICCSN 123 gives "SMC-B
        // ICCSN=123". getLabel returns the same text.
        return card.getCardType() + " ICCSN=" + card.getIccsn();
    }

    @Override
    public String getTerminalName() {
        return "Card terminal " + card.getCardTerminalId() + ", slot " + card.getSlotId();
    }

    @Override
    public String getLabel() {
        return getDescription();
    }

    @Override
    public boolean isReaderAvailable()
        throws AuthException
    {
        // Neither reader availability here nor isConnected is checked against the connector; both
        // always return true.
        return true;
    }

    @Override
    public String getOwnerName()
        throws AuthException
    {
        // The owner is not looked up; a fixed placeholder is returned.
        return "[not known]";
    }

    @Override
    public boolean isConnected() {
        return true;
    }

}
