package seltato;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.swing.SwingUtilities;

import seccommerce.secauthenticator.SecAuthenticator;

/**
 * Client of a SecRouter: logs the user in with the certificate of the inserted card or with a
 * SecSign ID, exchanges protocol messages with the SecRouter over HTTPS and encrypts, signs or
 * decrypts data for the inserted card.
 */
public class SecAuthenticator2 extends BaseAuthenticator implements AuthenticatorCallbacks,
	SeltaToListener
{
	private Settings settings;
	private int port;
	private String host;
	private String targetPath;
	private HashSet<TrustedCertificate> trustedCertificates;
	private CertValidator certificateValidator;
	private SeltaToConnection connection;
	private SecAuthenticator authenticator;
	private String sessionId;
	private boolean hasSessionId;

	/**
	 * Creates the SecAuthenticator without priority properties, session ID and target path.
	 *
	 * @throws AuthException If loading the default properties failed.
	 */
	public SecAuthenticator2(SecAuthenticator authenticator,
		Properties defaultConfig, String host, Callback callback)
		throws AuthException
	{
		// Delegates with no priority properties, no target URL, no session ID and no target path,
		// so the target path becomes "/" and the first challenge request carries no session ID.
		this(authenticator, defaultConfig, null, host, null, callback, null, null);
	}

	/**
	 * Creates the SecAuthenticator with the given properties.
	 *
	 * @param properties The properties for the SecAuthenticator. If null, the default properties
	 *           are loaded from SecAuthenticator.properties.
	 * @param authProperties Priority properties, may be null.
	 * @param sessionId An existing SecRouter session ID, or null.
	 * @param targetPath The target path sent to the SecRouter; "/" if null.
	 * @throws AuthException If loading the default properties failed.
	 */
	public SecAuthenticator2(SecAuthenticator authenticator,
		Properties properties, Properties authProperties, String host, URL target,
		Callback callback, String sessionId, String targetPath)
		throws AuthException
	{
		// When properties is null the Settings start from an empty PropertySource and are filled
		// later by loadProperties from the JAR.
		super(new Settings(properties == null ? new PropertySource() : new PropertySource(
			properties), authProperties), host, target, "SecAuthenticator.jar", callback);
		Logger.info("SecAuthenticator version " + Version.getVersion());
		if (null != authProperties)
		{
			Logger.info("Priority properties:");
			authProperties.list(System.out);
		}
		Logger.info("SecAuthenticator started with session ID " + sessionId
			+ " and target path " + targetPath);

		this.authenticator = authenticator;
		// Records only whether a session ID was passed in; it stays unchanged when the SecRouter
		// later replaces sessionId.
		hasSessionId = null != sessionId;
		this.sessionId = sessionId;
		this.targetPath = null == targetPath ? "/" : targetPath;
		settings = getConfig();
		// Must follow the assignment of settings, since loadProperties loads into that field.
		if (null == properties) loadProperties();
		// The language is set before OidResolver is created, which receives the same language and
		// country.
		Messages.setLanguage(settings.getLanguage());
		String language = settings.getLanguage();
		String country = settings.getCountry();
		new OidResolver(getJarResource(), language, country);

		SeltaToRegistry.register(this);

		// SecRouter port
		port = settings.getPort();
		if (port < 0) getProcessManager().createMessageDialog(getWindow(),
			getText(93130001)).setVisible(true);

		this.host = settings.resolveHost(host);

		// Reads trusted certificate names by index until the first null name. A name whose
		// resource cannot be read is logged and skipped, and the loop continues with the next
		// index.
		int i = 0;
		trustedCertificates = new HashSet<TrustedCertificate>();
		do
		{
			String certName = settings.getTrustedCertificate(i);
			if (null == certName) break;
			byte[] certValue = null;
			try
			{
				certValue = readResource(certName);
			}
			catch (Exception e)
			{
				Logger.exception(e);
				Logger.error("Trusted SecRouter certificate " + certName
					+ " not found in download location: " + e);
			}
			if (null != certValue)
			{
				Logger.debug("Loaded trusted SecPKI server certificate " + certName);
				trustedCertificates.add(new TrustedCertificate(certValue));
			}
			i++;
		}
		while (true);
		// An empty set makes verifyCertificates fall back to chain validation with a host name
		// check.
		if (trustedCertificates.isEmpty()) Logger
			.info("No SecRouter server trusted TLS certificate configured.");
		else Logger.info(trustedCertificates.size()
			+ " trusted SecPKI server TLS certificates configured.");
		// Created last because the connection receives this fully set up instance.
		connection = new SeltaToConnection(this);
	}

	private final void loadProperties() throws AuthException
	{
		byte[] buffer;
		try
		{
			buffer = readResource("SecAuthenticator.properties");
			settings.load(buffer);
		}
		catch (IOException e)
		{
			throw new AuthException(
				"Could not load properties SecAuthenticator.properties from program archive SecAuthenticator.jar: "
					+ e);
		}
	}

	@Override
	protected void loadJar() throws AuthException
	{
		try
		{
			setJarResource(new JarResource(readJarResource()));
		}
		catch (Exception e)
		{
			Logger.exception(e);
			throw new AuthException("Cannot load SecAuthenticator.jar as JAR resource: "
				+ e.getMessage());
		}
	}

	private final byte[] readJarResource() throws IOException
	{
		Logger.info("Using SecAuthenticator.jar as resource JAR.");
		return new FileUtil().readResource("SecAuthenticator.jar");
	}

	public final Settings getSettings()
	{
		return settings;
	}

	public void process(StatusListener callback)
	{
		connection.process(callback);
	}

	public void close()
	{
		connection.close();
	}

	public ConnectionState getConnectionState() throws AuthException
	{
		return connection.getConnectionState();
	}

	public boolean isReady()
	{
		return connection.isReady();
	}

	/**
	 * Starts the login over the connection.
	 *
	 * @param aSecSignId The SecSign ID. If null, the SecSign ID resolved from the data directory
	 * is used.
	 * @throws AuthException If a connection cannot be established.
	 * @throws IOException In case of an I/O error.
	 */
	public void authenticate(boolean straightLogin, String aSecSignId)
		throws AuthException, IOException
	{
		Options options = null;
		boolean userChanged = false;
		// A given SecSign ID takes precedence over the one resolved from the data directory.
		String secSignId = null != aSecSignId ? aSecSignId : SeltaToConnection.resolveSecSignId(getDataDir());
		boolean showUserChangedMessage = true;
		boolean getUserChangedStatus = true;
		boolean useLastUsedSecSignId = false;
		boolean verifyPage = false;
		String checkUrl = null;
		Result result = null;
		Session session = null;
		PageHandler pageHandler = null;
		// All login options other than straightLogin and the SecSign ID are passed as null or
		// fixed defaults.
		connection.login(options, straightLogin, secSignId, userChanged,
			showUserChangedMessage, getUserChangedStatus, useLastUsedSecSignId, verifyPage,
			checkUrl, result, session, pageHandler);
	}

	public String getSessionValue()
	{
		return connection.getSessionValue();
	}

	public boolean isConnected()
	{
		return connection.isConnected();
	}

	public SmartCard[] getSmartCards() throws AuthException
	{
		return connection.getSmartCards();
	}

	public CardReader getSmartCard()
	{
		return connection.getSmartCard();
	}

	public void release()
	{
		connection.release();
	}

	public void loginWithPage(Page page, String contexts) throws AuthException, IOException
	{
		connection.loginWithPage(page, contexts, null, null);
	}

	/**
	 * Shows the page with the given name.
	 *
	 * @param pageName The page name.
	 * @throws AuthException If the page cannot be shown.
	 */
	public void showPage(String pageName) throws AuthException
	{
		// Always handles the page through the connection's page at index 0.
		connection.getPage(0).handle(connection, true, pageName, false);
	}

	/**
	 * Encrypts data for the certificate of the inserted card.
	 *
	 * @param plainText The data to encrypt.
	 * @return The encrypted data.
	 * @throws AuthException If encrypting the data fails.
	 */
	public byte[] encrypt(byte[] plainText) throws AuthException
	{
		Random random = connection.getRandom();
		int keyLength = getSettings().getKeyLength();
		// The data are encrypted for one recipient only: the certificate of the inserted card.
		byte[][] recipientCerts = new byte[1][];
		recipientCerts[0] = connection.getCardCertificate().getEncoded();
		return EncryptionUtil.encrypt(plainText, recipientCerts, random, keyLength);
	}

	/**
	 * Signs data with the inserted card.
	 *
	 * @param plainText The data to sign.
	 * @param verifyPage Passed to the connection's signing.
	 * @return The signed data.
	 * @throws AuthException If signing the data fails.
	 */
	public byte[] signData(byte[] plainText, boolean verifyPage) throws AuthException
	{
		return connection.sign(plainText, verifyPage);
	}

	/**
	 * @return The certificate of the connection in an array of one entry.
	 * @throws AuthException If the certificate could not be read.
	 */
	public X509Cert[] getCertificates() throws AuthException
	{
		return new X509Cert[]
		{
			connection.getCertificate()
		};
	}

	/**
	 * Return remaining days before the certificate on the card expires, or -1 on failure.
	 */
	public int getDaysUntilCertExpiry()
	{
		try
		{
			long now = new Date().getTime(); // ms values
			X509Cert[] certs = getCertificates();
			// getCertificates returns a one-element array; the checks only guard against a null
			// certificate.
			X509Cert cert = null == certs ? null : certs[0];
			if (null == cert) return -1;
			long expiry = cert.getNotAfter().getTime();
			// Integer division truncates toward zero. With 36 hours left the result is 1, and 12
			// hours after expiry it is 0.
			int days = (int) ((expiry - now) / 1000 / 3600 / 24);
			return days;
		}
		catch (Exception e)
		{
			Logger.exception(e);
			return -1;
		}
	}

	/**
	 * Logs in at the SecRouter and shows an error dialog on failure.
	 *
	 * @return True, if the login failed.
	 */
	public boolean tryLogin(String secSignId)
	{
		String errorMessage = null;
		boolean useLastUsedSecSignId = false;
		try
		{
			// Calls the challenge-response login, not the connection-based login. The false is
			// passed on as showPage to the challenge signing.
			authenticate(secSignId, useLastUsedSecSignId);
		}
		catch (AuthException exception)
		{
			errorMessage = exception.getMessage();
			Logger.warning("tlsConnectAndShowNextPage failed: " + errorMessage);
			switch (exception.getCode())
			{
				// Return code 9 informs the SecRouter that the user cancelled and cancels the
				// underlying authenticator. Every other code is only logged.
				case 9:
					cancel();
					break;
				default:
					Logger.exception(exception);
			}
		}
		if (errorMessage != null)
		{
			MessageDialog dialog;
			if (secSignId == null) dialog = getProcessManager().createMessageDialog(getWindow(),
				"Anmeldefehler", "Ihre Anmeldung konnte nicht durchgef\u00fchrt werden: "
					+ errorMessage);
			else dialog = getProcessManager().createMessageDialog(getWindow(),
				"SecSign ID Zuordnungsfehler", "Ihre SecSign ID \"" + secSignId
					+ "\" konnte nicht zugeordnet werden: " + errorMessage);
			// The closer thread is started before setVisible, so it still hides the dialog after
			// 10 seconds if setVisible blocks until the dialog is closed.
			new DialogCloser(dialog).start();
			dialog.setVisible(true);
		}
		// True means failure, matching the shown dialog.
		return errorMessage != null;
	}

	/**
	 * Log in at the SecRouter with the certificate of the connection: the certificate is sent to
	 * the SecRouter, the returned challenge is signed and the signature is sent back.
	 *
	 * @param secSignId If not null, this SecSign ID is stored as the previously used one.
	 * @param showPage Passed to the signing of the challenge.
	 * @return The session cookie returned by the SecRouter, or null if none was returned.
	 * @throws AuthException May be thrown to indicate that an error occurred.
	 */
	public String authenticate(String secSignId, boolean showPage) throws AuthException
	{
		// The login order is fixed. The certificate is sent first, the server's session ID
		// replaces sessionId, the challenge is signed, and the signature goes back with that
		// session ID.
		Logger.info("Start login at SecRouter" + " " + host + ":" + port);

		// The first request only sends the authentication certificate to SecRouter:
		X509Cert cert = connection.getCertificate();
		byte[] certValue = cert.getEncoded();
		Logger.info("Sending the authentication certificate SN=" + cert.getSerialNumber()
			+ " of " + cert.getSubject().getName() + " to SecRouter.");
		// A session ID given to the constructor is offered only here. Afterwards the field holds
		// the ID set by the SecRouter.
		ChallengeResponse response = (ChallengeResponse) sendMessage(
			new ChallengeRequest(hasSessionId ? sessionId : null, certValue));
		byte[] challenge = response.getChallenge();

		// The session ID set by SecRouter is sent back to SecRouter in the later requests.
		sessionId = response.getSessionId();
		Logger.info("SecAuthenticator session ID set by SecRouter to " + sessionId);

		// In the second request, the challenge is signed and the signature is sent to SecRouter.

		byte[] signature;
		try
		{
			// Signing happens before the SecSign ID is stored, so a failed signature leaves the
			// stored ID unchanged.
			signature = signData(challenge, showPage);
		}
		catch (Exception e)
		{
			Logger.exception(e);
			// The code is kept, so a cancelled PIN entry (9) reaches tryLogin as such.
			throw new AuthException(e instanceof AuthException ? ((AuthException) e).getCode() : 0,
				"Cannot sign the session ID from SecRouter: " + e.getMessage());
		}

		if (null != secSignId) storeSecSignId(secSignId);

		Logger.info("Returning the signed challenge value to SecRouter.");
		ProtocolMessage message = sendMessage(new SignedResponseRequest(sessionId,
			signature, targetPath));
		String newSessionId = null;
		// Any other reply type that sendMessage lets through, such as an error message with return
		// code 1, makes this method return null.
		if (message instanceof SessionCookieMessage)
		{
			SessionCookieMessage cookieMessage = (SessionCookieMessage) message;
			newSessionId = cookieMessage.getCookie();
			Logger
				.info("Received the session cookie from SecRouter.");
		}
		return newSessionId;
	}

	/**
	 * Log in at a SecRouter with a SecSign ID.
	 *
	 * @param secSignId The SecSign ID to use.
	 * @param serverName The name of the SecSign ID server.
	 * @param serverPort The port of the SecSign ID server.
	 * @return The response of the SecRouter. Null, if an error occurred. The error details have
	 * been shown to the operator.
	 */
	public SecSignIdLoginResponse loginWithSecSignId(String secSignId,
		String serverName, Integer serverPort)
	{
		try
		{
			Logger.info("Start SecSign ID login at SecRouter"
				+ " " + host + ":" + port
				+ " with SecSign ID \"" + secSignId
				+ "\" of SecSign ID server "
				+ serverName + ":" + serverPort);
			// Empty strings are rejected like null, before anything is sent.
			if (null == secSignId || secSignId.length() < 1) throw new AuthException(
				"SecSign ID login not possible since no SecSign ID given.");
			if (null == serverName || serverName.length() < 1) throw new AuthException(
				"SecSign ID login not possible since no SecSign ID server name given.");
			if (null == serverPort) throw new AuthException(
				"SecSign ID login not possible since no SecSign ID server port given.");
			SecSignIdLoginResponse response = (SecSignIdLoginResponse) sendMessage(
				new SecSignIdLoginRequest(sessionId, secSignId, serverName, serverPort.intValue()));
			// The SecSign ID is stored only after the SecRouter answered with a login response.
			storeSecSignId(secSignId);

			return response;
		}
		catch (Exception e)
		{
			// Every failure, including an unexpected reply type, ends here. The operator sees the
			// message and the caller gets null.
			Logger.exception(e);
			getProcessManager().createMessageDialog(getWindow(), "SecSign ID login error",
				"SecSign ID login could not be started: " + e.getMessage()).show();
			return null;
		}
	}

	/**
	 * Ask the SecRouter about the SecSign ID login session state. On failure, an error is shown
	 * and the program exits.
	 *
	 * @param waitForChange Passed to the SecRouter in the request.
	 * @return The response of the SecRouter.
	 */
	public LoginStateResponse queryLoginState(boolean waitForChange)
	{
		try
		{
			Logger.info("Querying the state of the SecSign ID login session " + sessionId
				+ " at SecRouter" + " " + host + ":" + port + ".");
			return (LoginStateResponse) sendMessage(new LoginStateRequest(sessionId,
				waitForChange, targetPath));
		}
		catch (Exception e)
		{
			Logger.exception(e);
			getProcessManager().createMessageDialog(getWindow(), "SecSign ID login error",
				"SecSign ID login failed: " + e.getMessage()).show();
			// Exits the whole program. System.exit does not return normally, so the return only
			// satisfies the compiler.
			System.exit(1);
			return null;
		}
	}

	/**
	 * Notify SecRouter that the SecSign ID login session shall be canceled.
	 */
	public void cancelLogin()
	{
		try
		{
			Logger.info("Canceling the SecSign ID login session "
				+ sessionId + " at SecRouter" + " " + host + ":" + port + ".");
			sendMessage(new CancelLoginRequest(sessionId));
		}
		catch (Exception e)
		{
			// A failed cancel is only logged and never reaches the caller.
			Logger.exception(e);
			Logger.warning("Could not cancel the SecSign ID login session "
				+ sessionId + " at SecRouter" + " " + host + ":" + port + ": " + e.getMessage());
		}
	}

	/**
	 * Sends the given protocol message to the SecRouter and returns the response.
	 *
	 * @param sentMessage The message to send.
	 * @return The response from the SecRouter as a protocol message.
	 * @throws AuthException If the message could not be sent or the response message could not be
	 * received.
	 */
	public ProtocolMessage sendMessage(ProtocolMessage sentMessage) throws AuthException
	{
		Logger.debug("Sending a message of type " + sentMessage.getType()
			+ " to SecRouter" + " " + host + ":" + port);
		HttpConnection connection;
		// Applies to establishing the connection; no request headers are added.
		int connectTimeoutSeconds = 60;
		Map headers = null;

		try
		{
			// Every message goes to the same fixed path on the configured host and port as an
			// octet-stream POST body.
			connection = new HttpClient("https://" + host + ":" + port + "/~~~SecRouterMsg~~~",
				connectTimeoutSeconds, headers, sentMessage.getPayload(),
				"application/octet-stream");
			connection.connect();
		}
		catch (IOException e)
		{
			throw new AuthException("Could not send a message to SecRouter: " + e.getMessage());
		}

		// The server certificates are checked before the response body is parsed, so no reply from
		// a rejected server reaches the caller.
		verifyCertificates(host, connection.getServerCertificates());

		ProtocolMessage receivedMessage;
		try
		{
			receivedMessage = ProtocolMessage
				.parse(connection.getResponse().getContent());
		}
		catch (Exception e)
		{
			String message = "Could not read or parse the response message from SecRouter: " + e.toString();
			Logger.exception(e);
			Logger.warning(message);
			throw new AuthException(message);
		}
		Logger.debug("Received a message of type " + receivedMessage.getType()
			+ " from SecRouter.");

		if (receivedMessage instanceof ErrorMessage)
		{
			ErrorMessage errorMessage = (ErrorMessage) receivedMessage;
			// Return code 1 is not treated as an error, and that error message is returned like
			// any other reply.
			if (errorMessage.getReturnCode() != 1)
			{
				Logger.warning("SecRouter returned an error message. Return code "
					+ errorMessage.getReturnCode() + ": " + errorMessage.getMessage());
				throw new AuthException(errorMessage.getMessage());
			}
		}

		return receivedMessage;
	}

	private final void verifyCertificates(String host, byte[][] certsAll)
		throws AuthException
	{
		// The first certificate is the end entity and the rest are its intermediates in the order
		// received.
		if (null == certsAll || certsAll.length < 1) throw new AuthException(
			"No SecRouter https certificate to check.");

		X509Cert endEntity = null;
		X509Cert[] intermediates = null;
		try
		{
			endEntity = new X509Cert(certsAll[0]);
			intermediates = new X509Cert[certsAll.length - 1];
			for (int i = 1; i < certsAll.length; i++)
				intermediates[i - 1] = new X509Cert(certsAll[i]);
		}
		catch (Exception e)
		{
			Logger.exception(e);
			throw new AuthException(
				"Could not parse SecRouter's TLS certificates: " + e.getMessage());
		}

		// Check if the SecRouter sent a trusted certificate - trust equals certificate identity:
		if (null != trustedCertificates
			&& trustedCertificates.contains(new TrustedCertificate(certsAll[0])))
		{
			Logger.info("SecRouter's certificate of " + endEntity.getSubject().getName()
				+ " is identical to a configured trusted certificate.");
			return;
		}

		// Otherwise check the certificate chain if no trusted certificate is configured:
		boolean hasTrusted = null != trustedCertificates && !trustedCertificates.isEmpty();
		// Any path that does not set ok ends in the exception below, including the case where no
		// validator is available.
		boolean ok = false;

		// Once trusted certificates are configured, a certificate that does not match one of them
		// is rejected without chain validation.
		if (!hasTrusted)
		{
			CertValidator validator = getCertificateValidator();
			if (null != validator)
			{
				Vector<String> warnings = new Vector<String>();
				Vector<String> certPath = new Vector<String>();
				// Only OCSP is enabled; the revocation check flag and CRLs are off.
				boolean checkRevocation = false;
				boolean enableOCSP = true;
				boolean enableCRL = false;
				validator.setIntermediates(intermediates);

				// A result of 1 means the chain was accepted. Only then is the host name checked
				// against the subject names.
				if (1 != validator.validate(endEntity, new Date(), warnings, certPath,
					checkRevocation, enableOCSP, enableCRL))
				{
					Logger.error("SecRouter certificate of " + endEntity.getSubject().getName()
						+ " not accepted during certificate chain validation.");
					for (int i = 0; i < warnings.size(); i++)
						Logger.error(warnings.get(i));
				}
				else
				{
					// Verify whether the hostname used for the TCP connection matches with
					// one of the subject names in the certificate:
					for (String name : endEntity.getSubjectNames())
					{
						if (HostnameMatcher.matches(host, name))
						{
							Logger.debug("SecRouter certificate of "
								+ endEntity.getSubject().getName()
								+ " contains the subject name \"" + name
								+ "\" which matches the connected host name " + "\"" + host
								+ "\".");
							ok = true;
							break;
						}
					}

					if (!ok) Logger.error("SecRouter certificate of "
						+ endEntity.getSubject().getName()
						+ " does not contain a subject name matching " + "the connected host name \""
						+ host + "\".");
				}
			}
		}

		// Error:
		if (!ok)
		{
			String message = hasTrusted ? "SecRouter sent untrusted certificate "
				: "SecRouter's certificate not accepted, because no trusted certificate"
					+ " was configured or the configured URL failed. See" + " above in the log.";
			Logger.warning(message + (hasTrusted ? endEntity.toString() : ""));
			throw new AuthException(message);
		}
	}

	private final CertValidator getCertificateValidator()
	{
		JarResource jar = getJarResource();
		// Built once from the JAR's certificate store. Without a JAR resource, null is returned
		// and creation is tried again on the next call.
		if (null == certificateValidator && null != jar)
		{
			CertFileReader reader = new CertFileReader(jar);
			CertStore certStore = reader.readCertStore();
			certificateValidator = new CertValidator(certStore);
		}
		return certificateValidator;
	}

	public byte[] decrypt(byte[] encrypted, boolean waitForPin) throws AuthException
	{
		// Parse the encrypted data:
		EncryptedEnvelope enc;
		try
		{
			// Any decoding failure, including a failed cast, is reported as an AuthException.
			EncryptedDataAsn1 asn1 = (EncryptedDataAsn1) Asn1Decoder.decode(encrypted);
			enc = new EncryptedDataParser(asn1).parse();
		}
		catch (Exception e)
		{
			Logger.exception(e);
			throw new AuthException("The encrypted data could not be decoded: "
				+ e.getMessage());
		}
		catch (OutOfMemoryError e)
		{
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
			// reported as an AuthException.
			Logger.exception(e);
			throw new AuthException("Not enough memory available to decode the"
				+ " encrypted data: " + e.getMessage());
		}

		// Find the recipient entry whose issuer and serial number match the inserted card's
		// certificate; only then the data are decrypted:
		int pos = -1;
		X509Cert cardCert = connection.getCardCertificate();

		for (int i = 0; i < enc.size(); i++)
		{
			Logger.info("Wanted issuer=" + enc.getIssuer(i).getName() + ", SN="
				+ enc.getSerialNumber(i));
			// A recipient matches only when both issuer and serial number match the card's
			// certificate. The first match is used.
			if (cardCert.getIssuer().equals(enc.getIssuer(i))
				&& cardCert.getSerialNumber().equals(enc.getSerialNumber(i)))
			{
				pos = i;
				break;
			}

		}
		// The message names the card's issuer and serial number, not those that were searched for.
		if (0 > pos) throw new AuthException("The encrypted data are not encrypted for"
			+ " the inserted smart card but for issuer=" + cardCert.getIssuer().getName()
			+ ", SN=" + cardCert.getSerialNumber());

		// The card is the addressed card:
		byte[] ecdhKey = enc.getEphemeralKey(pos);
		byte[] encryptionKey;
		// With an ephemeral key the card's result is unwrapped once more. Without one the card
		// decrypts the recipient's wrapped key directly into the content key.
		if (null != ecdhKey)
		{
			byte[] wrappedKey = connection.decryptKey(ecdhKey, waitForPin);
			try
			{
				encryptionKey = enc.unwrap(pos, wrappedKey);
			}
			catch (Exception e)
			{
				Logger.exception(e);
				throw new AuthException("ECDH decryption failed: " + e.getMessage());
			}
		}
		else
		{
			encryptionKey = connection.decryptKey(enc.getWrappedKey(pos), waitForPin);
		}

		// Now decrypt the data:
		try
		{
			return enc.decrypt(encryptionKey);
		}
		catch (Exception e)
		{
			Logger.exception(e);
			throw new AuthException("Decryption failed: " + e.getMessage());
		}
	}

	public void cancel()
	{
		Logger.info("SecAuthenticator cancelled");
		// Without a session ID the SecRouter cannot be notified; the local cancel below runs in
		// either case.
		if (null == sessionId) Logger.warning("Could not inform the SecRouter that the user cancelled the"
			+ " log-in.");
		else
		{
			try
			{
				boolean canceled = true;
				String errorMessage = null;
				sendMessage(new UserNotification(sessionId, canceled, errorMessage));
			}
			catch (Exception e)
			{
				Logger.warning("Could not inform the SecRouter that the user cancelled the"
					+ " log-in: " + e.getMessage());
			}
		}

		// Runs even when the notification failed.
		authenticator.cancel();
	}

	public void reportError(String errorMessage)
	{
		Logger.info("SecAuthenticator error: " + errorMessage);
		if (null == sessionId) Logger
			.warning("Could not inform the SecRouter about the error occurred here"
				+ " in SecAuthenticator since no session ID is known.");
		else
		{
			// Sends the same notification as cancel, but with canceled false and the error text.
			boolean canceled = false;
			try
			{
				sendMessage(new UserNotification(sessionId, canceled, errorMessage));
			}
			catch (Exception e)
			{
				Logger.warning("Could not inform the SecRouter about the "
					+ "error occurred here in SecAuthenticator: " + e.getMessage());
			}
		}
	}

	private final String getPrevSecSignIdPath()
	{
		return getDataDir() + File.separator + "seltaToPrevSecSignID.txt";
	}

	private final void storeSecSignId(String secSignId)
	{
		String filePath = getPrevSecSignIdPath();
		try
		{
			// Failures are only logged, so a SecSign ID that was not stored never stops a login.
			FileUtil.write(new File(filePath), secSignId.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			Logger.warning("Could not read or decode the previously used "
				+ "SecSign ID username stored in " + filePath + ": " + e.getMessage());
		}
	}

	public String loadSecSignId()
	{
		File file = new File(getPrevSecSignIdPath());
		// Returns null when the file is missing or cannot be read or decoded.
		if (file.exists()) try
		{
			return new String(FileUtil.read(file), "UTF-8");
		}
		catch (Exception e)
		{
			Logger.warning("Could not read or decode the previously used "
				+ "SecSign ID username stored in " + file.getAbsolutePath() + ": "
				+ e.getMessage());
		}
		return null;
	}

	/**
	 * Hides the given dialog 10 seconds after start. An interrupted sleep closes it early.
	 */
	class DialogCloser extends Thread
	{
		private MessageDialog dialog;

		public DialogCloser(MessageDialog d)
		{
			dialog = d;
		}

		@Override
		public void run()
		{
			try
			{
				sleep(10000);
			}
			catch (InterruptedException e)
			{
				Logger.warning("Sleep interrupted before closing SecAuthenticator's "
					+ "error message dialog: " + e.getMessage());
			}
			Logger.info("Closing SecAuthenticator's error message " + "dialog.");
			// Hiding happens on the Swing event dispatch thread; only the run method of the passed
			// object is invoked there.
			SwingUtilities.invokeLater(new Thread()
			{
				@Override
				public void run()
				{
					dialog.setVisible(false);
				}
			});
		}
	}
}
