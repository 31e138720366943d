/*
 * Limits a card to 99 signatures per PIN verification. A counter is cleared whenever either PIN
 * verification path runs and is raised on each signing, and getMaxAttempts reports how many
 * signatures remain.
 */
package seltato;

/**
 * BNotK Starcos 3.5 card with a limited number of signatures per PIN verification.
 *
 * @see         BaseCard
 */
public class LimitedStarcosCard extends Starcos35Card
{
    private int signatureCount = 0;

    protected LimitedStarcosCard(CardConnection _cardConn)
        throws CardResponseException, AuthException
    {
        super(_cardConn);
    }

    @Override
    public String getName() {
        return "BNotK 3.5 100";
    }

    @Override
    public void verifyPin(byte[] pin)
        throws CardResponseException, AuthException
    {
        signatureCount = 0; // reset signature counter
        super.verifyPin(pin);
    }

    @Override
    public void verifyPinSecure(CredentialDialog credDlg)
        throws CardResponseException, AuthException
    {
        signatureCount = 0; // reset signature counter
        super.verifyPinSecure(credDlg);
    }

    @Override
    protected byte[] signLimited(byte[] _toSign, byte[] _digestAlgID, int _keyID, boolean _usePKCS1_15)
        throws CardResponseException, AuthException
    {
        // don't allow more than 99 signatures on a card before verifying the PIN
        if (signatureCount >= 99) {
            throw new AuthException(Messages.format(12000014, "99"));
        }

        // The count rises before the card is asked to sign, so a signing that fails still uses up
        // one of the 99.
        ++signatureCount;
        return super.signLimited(_toSign, _digestAlgID, _keyID, _usePKCS1_15);
    }

    @Override
    public int getMaxAttempts() {
        // For example, after 98 signatures this returns 1; after 99 it returns 0, and signLimited
        // throws until the PIN is verified again.
        return 99 - signatureCount;
    }
}
