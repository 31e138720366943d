package seltato;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

public class OcspChecker {

  private Hashtable<IssuerKey, OcspUrlSource> issuerCerts = null; // OCSP URL sources by issuer

  /**
   * The settings
   */
  private Settings settings = null;

  /**
   * Random number generator to create nonces
   */
  private Random random;

  /**
   * Proxy to be used for OCSP responder access
   */
  private ProxyConfig proxy = null;

  /**
   * Timeout parameter for opening an OCSP connecting
   */
  private int connectTimeout;

  /**
   * Timeout parameter for waiting for the first reply byte from the OCSP responder 
   * after the connection has been opened.
   */
  private int readTimeout;

  /**
   * Time in milli seconds when a request was last sent to an OCSP responder of the BNetzA
   */
  private static long lastRequestTime = System.currentTimeMillis();

  /**
   * Lock for synchronizing access to the OCSP responders of the BNetzA
   */
  private static Boolean bnetzaLock = new Boolean(false);

  /**
   * Minimum time interval between two OCSP requests to the BNetzA.
   * The value is usually loaded from the {@link seltato.Settings}.
   */
  private long minBnetzaInterval = 0;

  /**
   * Minimum time after which a new OCSP request will be sent to an OCSP URL 
   * to which the connection has just failed.
   * The value is usually loaded from the {@link seltato.Settings}.
   */
  private long retryDelay = 0;

  /**
   * Map containing URLs to which the connection has failed. 
   * Each failed URL is a key of the map and the value is the time in milli seconds 
   * when the last connect error has occured.  
   */
  private static Map<String, Long> failedUrlTimes = Collections.synchronizedMap(new TreeMap<String, Long>());

  /**
   * Constructor of the OCSP checker module
   * 
   * @param issuerCerts OCSP URL sources by issuer, used as fallback when a certificate names no OCSP URL
   * @param proxy the configured proxy
   * @param connectTimeout timeout for opening a connection
   * @param readTimeout timeout the first reply byte from the OCSP responder 
   * after the connection has been opened.
   * @param settings current settings
   */
  public OcspChecker(
    Hashtable<IssuerKey, OcspUrlSource> issuerCerts,
    ProxyConfig proxy,
    int connectTimeout,
    int readTimeout,
    Settings settings) {

    this.settings = settings;

    this.issuerCerts = issuerCerts;

    this.random = new SecureRandom();

    this.proxy = proxy;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    if (null != settings) {
      this.minBnetzaInterval = settings.getMinBnetzaInterval();
      Logger.debug(
        "Configured minimum time difference between two OCSP responses to the BNetzA is " 
        + this.minBnetzaInterval 
        + " milli seconds.");
      this.retryDelay = settings.getRetryDelay();
      Logger.debug(
        "Configured minimum time after which a new OCSP request will be sent to an OCSP URL "
        + "to which the connection has just failed is "
        + this.retryDelay 
        + " milli seconds.");
    }
  }

  // Checks the revocation status of a certificate at its OCSP responder.
  public void check(BaseCert cert,
    X509Cert issuerCert,
    boolean withNonce,
    CheckResult result,
    CertValidator validator)
    throws AuthException {

    // Looks up the fallback OCSP URL source for the certificate's issuer and sends the request.
    // Without an issuer map the check always fails with 61000009, even when the certificate itself
    // names an OCSP URL.
    Logger.info("OCSP: Checking X.509 certificate");

    if (cert == null)
      throw new AuthException(Messages.get(61000008));

    OcspUrlSource ocspUrlSource = null;

    if (null != issuerCerts) {
      IssuerKey issuerKey = new IssuerKey(cert.getIssuer(), null);
      // This is null when no source is stored for this issuer. In that case the URL must come from
      // the certificate.
      ocspUrlSource = issuerCerts.get(issuerKey);
      sendRequest(cert, issuerCert, withNonce, result, ocspUrlSource, validator);
    } else {
      throw new AuthException(Messages.get(61000009));
    }
  }

  /**
   * Reads the url to connect to the OCSP responder
   * - from the certificate
   * - otherwise from the given OCSP URL source
   * 
   * @param ocspUrlSource fallback source of the OCSP URL, may be null
   * @param cert the certificate to check
   * @return the OCSP URL or null, if none was found
   */
  private final String getOcspUrl(OcspUrlSource ocspUrlSource, BaseCert cert) {
    // A URL taken from the certificate is returned even if blank. Only a blank URL from the
    // fallback source is turned into null here. sendRequest rejects both cases.
    String url = null;

    //1. Getting the ocsp url from the certificate extensions.
    UriName ocspAccessUrl = null;
    Extension[] authInfoExt = cert.getExtensions(new ExtensionId(ExtensionId.OCSP_URL_ACCESS));
    if (authInfoExt != null) {
      // Only the first extension is used when there are several.
      if (authInfoExt.length > 1) {
        Logger.warn("Several OCSP URLs in the certificate to check.");
      }
      // Assumes the OCSP access extension is delivered as a UriName.
      ocspAccessUrl = (UriName) authInfoExt[0];
      url = ocspAccessUrl.getUri();
    }
    //2. If no accessUrl is found: try to read the url from the OCSP URL source.
    if (url == null) {
      Logger.warn("No OCSP URL found in the certificate to check.");
      if (ocspUrlSource != null) {
        url = ocspUrlSource.getUrl();
        if (url != null && url.trim().length() == 0) {
          url = null;
        }
      }
    }
    return url;
  }

  /**
   * Creates either a SimpleConnection or a ProxyConnection, 
   * depending on createSimpleConnection.
   * 
   * @param url the URL to connect
   * @param ocspRequestData DER data carrying the OCSP request
   * @param createSimpleConnection true, if a {@link seltato.SimpleConnection} has to be created
   * @return a HttpConnection to the OCSP responder
   * @throws AuthException, if it fails
   * @throws IOException, if it fails
   * @throws MalformedURLException, if it fails
   */
  private final HttpConnection createRequest(String url, byte[] ocspRequestData, boolean createSimpleConnection)
    throws AuthException, IOException, MalformedURLException {
    // Without settings the default limit of 64 KiB applies.
    int maxResponseSize = null != this.settings ? this.settings.getMaxResponseSize() : 65536;
    return
      (createSimpleConnection) ? new SimpleConnection(url, maxResponseSize, ocspRequestData) : new ProxyConnection(url, proxy, connectTimeout,
        readTimeout, maxResponseSize, ocspRequestData);
  }

  /**
   * Steps in order: build the request, resolve the URL, throttle BNetzA requests, reject non-http
   * URLs, skip recently failed URLs, connect, receive, parse. Validation runs only after the
   * connection has been closed. URL and I/O errors map to 313 and parse errors to 314.
   */
  private final void sendRequest(BaseCert cert,
    X509Cert issuerCert,
    boolean withNonce,
    CheckResult result,
    OcspUrlSource ocspUrlSource, // fallback source of the OCSP URL
    CertValidator validator)
    throws AuthException {

    byte[] ocspRequestData = null;
    OcspRequest ocspRequest = null;
    byte[] nonce = null;
    HttpConnection conn = null;
    OcspResponse ocspResponse = null;
    byte[] response = null;
    String url = null;

    try {
      ocspRequest = new OcspRequest(issuerCert, cert);
      if (withNonce) {
        // The nonce sent is the digest of 20 random bytes, not the random bytes themselves.
        // validateResponse compares these exact bytes with the responder's echo.
        byte[] data = new byte[20];
        random.nextBytes(data);
        HashBuilder hb = new HashBuilder();
        hb.update(data);
        nonce = hb.digest();
        NonceExtension nonceExtension = new NonceExtension(nonce);
        ocspRequest.addExtension(nonceExtension);
      }
      // Encoding happens before the URL lookup, so request encoding errors appear even when no URL
      // exists.
      ocspRequestData = ocspRequest.getEncoded();

      // 1. Get url
      url = getOcspUrl(ocspUrlSource, cert);
      if (null == url) {
        throw new AuthException(316, Messages.get(61000016));
      } else if (url.trim().length() == 0) {
        throw new AuthException(316, "Empty OCSP-URL defined");
      }
      Logger.debug("OCSP: Certificate SN=" + cert.getSerialNumber() 
                   + ", issuer=" + cert.getIssuer().getName() 
                   + " will be checked at " + url);

      // 2.Check that if two requests are sent to the BNetzA,
      // the time interval between the two requests is at least minBnetzaInterval milliseconds.
      boolean bnetzaUrl = url.indexOf("ocsp.nrca-ds.de") >= 0
        || url.indexOf("ocsp.signtrust.de") >= 0;

      // The host names are matched as substrings anywhere in the URL.
      if (bnetzaUrl) {
        // lastRequestTime and the lock are static, so all instances share one interval. The thread
        // sleeps while holding the lock, so concurrent BNetzA requests queue behind each other.
        // Example: an interval of 1000 ms and a last request 300 ms ago give a 700 ms wait. An
        // interrupt ends the wait early and the request is sent anyway.
        synchronized (bnetzaLock) {
          long timeToWait = minBnetzaInterval - (System.currentTimeMillis() - lastRequestTime);
          if (0 < timeToWait) {
            Logger.info("Will wait " + timeToWait + " milliseconds before sending the next OCSP request to the BNetzA.");
            try {
              Thread.sleep(timeToWait);
            } catch (InterruptedException ire) {
              Logger.warn("Interrupted while waiting for a good moment to send the next OCSP request to the BNetzA: " + ire.getMessage());
            }
          }
          // The stamp is set after the wait and before the connection, so the interval is measured
          // between send starts. It starts at class load, so even the first request may wait.
          lastRequestTime = System.currentTimeMillis();
        }
      }

      // 3. check the url and get value of settings 
      if (!url.toLowerCase().startsWith("http")) {
        throw new AuthException(316, "Invalid OCSP-URL defined: " + url);
      }
      // Without settings a ProxyConnection is used. SimpleConnection gets neither the proxy nor
      // the timeouts.
      boolean simpleConnection = null != this.settings ? this.settings.isUseGet() 
                                                       : false;
      
      // 4. check if it is worth trying the connection at all by checking if a previous connection failed to the same URL.
      Long failedTime = failedUrlTimes.get(url);
      if (null != failedTime) {
          long timeDifference = System.currentTimeMillis() - failedTime.longValue();
          if (timeDifference < this.retryDelay) {
              // Do not try to reconnect yet. The URL has just been tried but the connection has failed.
              throw new ConnectException("Will not try to connect to the OCSP URL "
                      + url + " since the last connect error to it was only " + timeDifference + " ms ago.");
          }
          else {
              // The time since last failure has passed. Try again.
              failedUrlTimes.remove(url);
          }
      }
      
      // 5. make connection, and read response
      try {
          // Only a ConnectException from creating or opening the connection marks the URL as
          // failed. Timeouts and malformed URLs do not.
          conn = createRequest(url, ocspRequestData, simpleConnection);
          conn.connect();
      }
      catch (ConnectException ce) {
          //-- mark the OCSP responder URL as temporarily unavailable in order to avoid a large number of time outs
          Logger.warn("Connections to the OCSP responder at " + url + " are not possible. " 
                  + "Will not try this URL again for " + this.retryDelay + " milliseconds " 
                  + "in order to avoid repeated timeouts: " + ce.getMessage());
          Logger.log(ce);
          failedUrlTimes.put(url, System.currentTimeMillis());
          // Escalate the exception to the caller.
          throw ce;
      }
      
      try {
          // Every failure while receiving, including IOException, becomes 313 here, so the outer
          // handlers never see it.
          response = conn.receive().getBytes();
      } catch (Exception e) {
        Logger.log(e);
        throw new AuthException(313, "OCSP HTTP Request for " + url + " failed: " + e.getMessage());
      }

      ocspResponse = new OcspResponse(response);
      
      if (result != null) {
        // The raw response is stored before validation, so it stays in the result even when
        // validation fails.
        result.setResponseInfo(ocspResponse.getEncoded());
      }

    } catch (MalformedURLException e) {
      Logger.log(e);
      throw new AuthException(313, "OCSP Request not possible, because server URL "
        + url + " not ok.");
    } catch (InterruptedIOException e) {
      Logger.log(e);
      throw new AuthException(313, "OCSP Request not possible, because read from server timed out for "
        + url + ".");
    } catch (IOException e) {
      Logger.log(e);
      throw new AuthException(313, "OCSP Request not possible due to Connection error for "
        + url + ".");

    } catch (ParseException e) {
      Logger.log(e);
      throw new AuthException(314, "OCSP Response from "
        + url + " cannot be parsed.");

    } finally {
      // Close errors are only logged, so they never replace the exception in flight.
      if (null != conn) {
        try {
          conn.close();
        }
        catch(Exception e) {
          Logger.warn("HTTP client for an OCSP request could not be closed: " + e.getMessage());  
        }
      }
    }

    
    // A live request always has its response age checked, unless a correct nonce comes back.
    validateResponse(cert, issuerCert, ocspResponse, result, validator, nonce, true);
  }

  public void validateResponse(BaseCert cert,
    X509Cert issuerCert,
    OcspResponse ocspResponse,
    CheckResult result,
    CertValidator validator,
    byte[] nonce,
    boolean checkResponseAge)
    throws AuthException {

    // Checks run in this order: response status, single cert status, serial number, issuer name
    // and key hash, nonce, age, archive cutoff, signature, signer chain, signer key usage, cert
    // status. Each failure throws. Status 0 is only set at the end, for a good status, a status
    // revoked after the check date, or any other status value.
    boolean verified = false;

    Vector<String> messages = new Vector<String>();
    Vector<StatusEntry> statusEntries = new Vector<StatusEntry>();
    Date checkDate = new Date();

    // Messages and status entries are added to the objects held by result. The check date falls
    // back to now.
    if (result != null) {
      result.addMessages(messages);
      if (result.getCheckDate() != null)
        checkDate = result.getCheckDate();
      statusEntries = result.getStatusEntries();
    }

    // preset status, overridden at the end of a successful check; without a result the status is
    // kept in a local one
    if (result == null) result = new CheckResult();
    result.setStatus(308);

    // 1. Check sending status
    if (ocspResponse.getResponseStatus() != OcspResponse.SUCCESSFUL) {
      String errorText = ocspResponse.getStatusString() + ".\n";
      messages.add(errorText);
      throw new AuthException(318, errorText);
    }

    // 2. Check tbsResponse data
    CertStatus[] certStatuses;
    SingleResponse singleResponse;

    certStatuses = ocspResponse.getCertStatuses();
    if (null == certStatuses) {
      Logger.error(ocspResponse.toString());
      throw new AuthException("No cert status in OCSP response.");
    }
    // The request asks about one certificate, so exactly one status is required.
    if (certStatuses.length != 1) {
      throw new AuthException("crtSt!=1");
    }
    CertStatus certStatus = certStatuses[0];

    // compare serial number of the certificate in the request with the one received at parsing the response:
    singleResponse = certStatus.getSingleResponse();
    if (!singleResponse.getSerialNumber().equals(cert.getSerialNumber())) {
      String errorText = "Received OCSP response for the wrong customer certificate.\n";
      messages.add("OCSP: " + errorText);
      if (null != statusEntries) {
        statusEntries.add(new StatusEntry(6034));
      }
      result.setStatus(309);
      throw new AuthException(309, errorText);
    }

    MessageDigest md;
    try {
      // The same digest serves for both the issuer name hash and the issuer key hash.
      md = DigestFactory.create(singleResponse.getHashAlgorithm().getAlgorithm());
    } catch (UnknownAlgorithmException ce1) {
      String errorText = "OCSP: Received OCSP response with hashAlg " + singleResponse.getHashAlgorithm().getAlgorithm() + ".\n";
      messages.add(errorText);
      if (null != statusEntries) {
        statusEntries.add(new StatusEntry(6034));
      }
      result.setStatus(309);
      throw new AuthException(309, errorText);
    }

    // X.509: check the hash of the issuer name
    if (cert instanceof X509Cert) {
      try {
        md.update(cert.getIssuer().getEncoded());
      } catch (Exception e) {
        String errorText = "OCSP: Cannot check tbsCert name in response: " + e + "\n";
        messages.add(errorText);
        if (null != statusEntries) {
          statusEntries.add(new StatusEntry(6034));
        }
        result.setStatus(309);
        throw new AuthException(309, errorText);
      }
      if (!ByteUtil.equals(md.digest(), singleResponse.getIssuerNameHash())) {
        String errorText = "OCSP : Received OCSP response for the wrong certificate (name).\n";
        messages.add(errorText);
        if (null != statusEntries) {
          statusEntries.add(new StatusEntry(6034));
        }
        result.setStatus(309);
        throw new AuthException(309, errorText);
      }
    }

    // Check the issuer key hash; a hash over the key bits with a
    // leading zero byte is accepted as well, with a warning.
    if (cert instanceof X509Cert) {
      // The first try hashes the key bits as they are. The second try prepends one zero byte, e.g.
      // {a,b,c} becomes {0,a,b,c}. Only the second form logs a warning.
      md.reset();
      byte[] keyBits = issuerCert.getPublicKeyBits();
      md.update(keyBits);
      if (!ByteUtil.equals(md.digest(), singleResponse.getIssuerKeyHash())) {
        md.reset();
        byte[] paddedBits = new byte[keyBits.length + 1];
        System.arraycopy(keyBits, 0, paddedBits, 1, keyBits.length);
        md.update(paddedBits);
        if (!ByteUtil.equals(md.digest(), singleResponse.getIssuerKeyHash())) {
          String errorText = "OCSP: Received OCSP response for the wrong certificate (key).\n";
          messages.add(errorText);
          result.setStatus(309);
          if (null != statusEntries) {
            statusEntries.add(new StatusEntry(6034));
          }
          throw new AuthException(309, errorText);
        } else {
          Logger.warn("OCSP responder's issuerKeyHash not OCSPv2 compliant");
        }
      }
    }

    // add producedAt date to the status entries
    if (null != statusEntries) {
      // This is added before the later checks, so the entry is present even when they fail. It is
      // also what makes the inserts at index 1 and 2 further down valid.
      statusEntries.add(new StatusEntry(1004, ocspResponse.getProducedAt()));
    }

    // nonce validation; a correctly returned nonce skips the response age check
    boolean nonceValidationSkipped = false;
    // A missing extension or missing nonce is only logged, and the age check still applies. Only a
    // returned nonce that differs fails, with 319.
    if (nonce != null) {
      // the sent request contains a nonce.
      ResponseExtensions respExt = ocspResponse.getResponseExtensions();
      if (null == respExt) {
        Logger.log("OCSP responder did not return a nonce, although one was requested.", 20);
      } else {
        NonceValue respNonce = respExt.getNonce();
        if (null != respNonce) {
          byte[] encodedNonce = null;
          try {
            encodedNonce = respNonce.getEncoded();
          } catch (IOException ie) {
            Logger.log("Resp nonce encode: " + ie);
          }
          boolean nonceValid = ByteUtil.equals(nonce, encodedNonce);
          if (!nonceValid) {
            String errorText = "OCSP responder did not return the correct nonce\n";
            messages.add(errorText);
            if (null != statusEntries) {
              statusEntries.add(new StatusEntry(6024));
            }
            throw new AuthException(319, errorText);
          }

          nonceValidationSkipped = true;
          // The nonce was valid. Continue.
          String errorText = "OCSP responder returned the correct nonce. Check of the response time skipped.";
          messages.add(errorText + "\n");
          Logger.log(errorText, 50);
        }
      }
    }

    // thisUpdate is only logged.
    Date thisUpdate = certStatus.getThisUpdate();
    Date nextUpdate = certStatus.getNextUpdate();
    Logger.trace("OCSP response producedAt=" + ocspResponse.getProducedAt()
      + ", thisUpdate=" + thisUpdate
      + ", nextUpdate=" + nextUpdate + ".");

    // Check the response age, unless the nonce has been returned correctly.
    if (!nonceValidationSkipped && checkResponseAge) {
      try {
        checkResponseAge(ocspResponse.getProducedAt(), nextUpdate, checkDate);
      } catch (AuthException ae) {
        // An age failure (310) is reported as 319 with status 2. Other codes pass through
        // unchanged.
        if (ae.getCode() == 310) {
          result.setStatus(2); // checkResult unknown
          messages.add(ae.getMessage());
          if (null != statusEntries) {
            statusEntries.add(new StatusEntry(6016));
          }
          throw new AuthException(319, ae.getMessage());
        }
        throw ae;
      }
    }

    // reject the response, if its archive cutoff is after the expiry date of the checked certificate
    Date archiveCutOff = ocspResponse.getArchiveCutoff();
    if (null != archiveCutOff) {
      // An archive cutoff after the certificate's expiry rejects the response with 324.
      if (cert.getNotAfter().before(archiveCutOff)) {
        String errorText = "OCSP responder's archive cut off date"
          + " is after the expiry date of the checked certificate."
          + " Therefore the answer of the OCSP responder is not reliable.";
        result.setStatus(2);
        messages.add(errorText);
        if (null != statusEntries) {
          statusEntries.add(new StatusEntry(6033));
        }
        throw new AuthException(324, errorText);
      }
    }

    // check signature in response
    String verificationExMsg = "";
    try {
      // An exception during verification counts as not verified, and its message is appended.
      verified = ocspResponse.verify(issuerCert);
    } catch (Exception ex) {
      Logger.log(ex);
      verificationExMsg = ex.getMessage();
    }

    if (!verified) {
      String errorText = "OCSPResponse for Client Certificate failed: verify! " + verificationExMsg + "\n";
      messages.add("OCSP: " + errorText);
      if (null != statusEntries) {
        statusEntries.add(new StatusEntry(6035));
      }
      result.setStatus(307);
      throw new AuthException(307, errorText);
    }

    X509Cert signer = ocspResponse.getSigner();

    // verify chain of the signer
    validateSigner(signer, ocspResponse.getCerts(), ocspResponse.getProducedAt(), validator, messages, statusEntries);

    // check that the signer is allowed to sign OCSP responses
    boolean ocspSignAllowed = false;
    // A missing extKeyUsage means signing is not allowed. More than one extension fails with 311.
    Extension[] extKeyUsageExts = signer.getExtensions(new ExtensionId(ExtensionId.EXTENDED_KEY_USAGE));
    if (extKeyUsageExts != null) {
      if (1 != extKeyUsageExts.length) {
        String errMsg = "Certificate of the signer of the OCSP response contains several extKeyUsage extensions.\n";
        messages.add(errMsg);
        throw new AuthException(311, errMsg);
      }
      ExtKeyUsage extKU = (ExtKeyUsage) extKeyUsageExts[0];
      ocspSignAllowed = extKU.allowsOcspSigning();
    }
    if (!ocspSignAllowed) {
      String errorText = "Certificate of the signer of the OCSP response is not allowed to sign OCSP.\n";
      messages.add(errorText);
      if (null != statusEntries) {
        statusEntries.add(new StatusEntry(6036));
      }
      throw new AuthException(311, errorText);
    }

    // add OCSP info to result
    if (result != null) {
      // Failing to store or describe the response is only logged and does not stop validation.
      try {
        result.setVerifiedResponse(ocspResponse.getEncoded());

        // add comments 
        if (null != messages) {
          if (null != ocspResponse) {
            messages.add("Online check status:");
            messages.add(ocspResponse.getStatusString());
            messages.add("Online cert status:");
            for (int ii = 0; ii < certStatuses.length; ii++) {
              messages.add(certStatuses[ii].toString());
            }
          }
        }

      } catch (Exception ex) {
        Logger.error("encode OCSP response: " + ex.toString());
      }
    }

    // 2 means unknown, 0 good and 1 revoked. Any other value goes straight to status 0.
    if (certStatus.getStatus() == 2) {
      result.setStatus(2);
      String errorText = "Status of certificate is unknown.\n";
      messages.add(errorText);
      if (null != statusEntries) {
        statusEntries.add(new StatusEntry(6015));
      }
      throw new AuthException(319, errorText);

    } else if (certStatus.getStatus() == 0) {
      // check cert hash, if contained in ocsp response
      // required by ISIS-MTT
      CertHashExt certHash = (CertHashExt) certStatus.getExtension(new ExtensionId(ExtensionId.ISIS_MTT_CERT_HASH));
      // A missing cert hash only adds a warning. When present, it must match the digest of the
      // full DER encoding of the checked certificate.
      if (null == certHash) {
        messages.add("\nWARNING: No ISIS-MTT cert hash in OCSP response.\n");
      } else {
        MessageDigest md2;
        ExtensionId digestAlg = certHash.getCertHash().getAlgorithm();
        try {
          md2 = DigestFactory.create(digestAlg);
        } catch (UnknownAlgorithmException ce1) {
          String errorText = "Unknown cert hash algorithm in OCSP response: " + digestAlg.toString() + ": " + ce1.getMessage() + "\n";
          messages.add("OCSP: " + errorText);
          result.setStatus(307);
          throw new AuthException(307, errorText);
        }
        byte[] expected;
        try {
          md2.update(cert.getEncoded());
          expected = md2.digest();
        } catch (Exception ex2) {
          String errorText = "Cannot get DER encoding of cert to compare OCSP hash.\n";
          messages.add("OCSP: " + errorText);
          result.setStatus(307);
          throw new AuthException(307, errorText);
        }

        if (!ByteUtil.equals(expected, certHash.getHashValue())) {
          String errorText = "Cert hash from OCSP responder is wrong.\n";
          messages.add("OCSP: " + errorText);
          result.setStatus(307);
          throw new AuthException(307, errorText);
        }
      }
      //-- reorder status reported values from the OCSP responder     
      if (null != statusEntries) {
        // Safe because the producedAt entry guarantees at least one element.
        statusEntries.insertElementAt(new StatusEntry(4000), 1);
        statusEntries.insertElementAt(new StatusEntry(14), 2);
      }

    } else if (certStatus.getStatus() == 1) {

      Date revocationDate = certStatus.getRevocationTime();
      // Time and reason are stored before the null check, so they are set even when the date is
      // missing.
      result.setRevocationTime(certStatus.getRevocationTime());
      result.setRevocationReason(certStatus.getRevocationReason());

      if (null == revocationDate) {
        String errorText = "Certificate was revoked but the revocation date is not specified in the OCSP response.";
        Logger.error("OCSP Response: " + errorText);
        if (null != statusEntries) {
          statusEntries.add(new StatusEntry(6014));
        }
        throw new AuthException(308, errorText);
      }
      if (null != statusEntries) {
        statusEntries.add(new StatusEntry(5004, revocationDate));

      }

      // A revocation exactly at the check date is not before it, so it takes the "after" branch.
      if (revocationDate.before(checkDate)) {
        result.setStatus(1);
        String errorText = "Certificate was revoked on " + revocationDate.toString() + " before checkDate " + checkDate.toString();
        Logger.info("OCSP Response: " + errorText);
        if (null != statusEntries) {

          statusEntries.add(new StatusEntry(6013));
        }
        throw new AuthException(308, errorText);

      } else {
        // Cert was revoked at a time after CheckDate!
        Logger.info("OCSP Response : Certificate was revoked on "
          + revocationDate.toString() + " after checkDate " + checkDate.toString());
        if (null != statusEntries) {
          statusEntries.add(new StatusEntry(5005));
        }
        // Marked revoked, but the status still ends as 0.
        result.setRevoked(true);
        // fall through => done!
      }
    }
    result.setStatus(0);
  } //--- end: validateResponse

  /**
   * Validate the signer of an OCSP response
   * 
   * @param cert the signer
   * @param chain the received certificate chain 
   * @param date the validation date
   * @param validator CertValidator
   * @param messages 
   * @param statusEntries
   * @throws AuthException
   */
  private final void validateSigner(BaseCert cert,
    X509Cert[] chain,
    Date date,
    CertValidator validator,
    Vector<String> messages,
    Vector<StatusEntry> statusEntries)
    throws AuthException {
    // verify chain of the signer recursively
    if (validator == null) {
      // A validator is mandatory, because the signer's chain must always be checked.
      throw new AuthException(311, "No chain validator!");
    }
    // validate signer
    Vector dummy = new Vector();
    String certName = "";
    if (cert instanceof X509Cert) {
      // The logged name is that of the signer's issuer, not of the signer.
      certName = " '" + ((X509Cert) cert).getIssuerCert().getName() + "'";
      Logger.debug("OCSP response signed by" + certName);
    }
    messages.add(Messages.get(61000013) + certName);
    // Replaces the chain on the shared validator with the certificates from the response.
    validator.setChain(chain);
    // Only a return value of 1 is accepted.
    if (1 != validator.validate(cert, date, messages, dummy, null, statusEntries,
      true, true, false)) {
      Logger.error("OCSP: untrusted signing certificate: " + cert.toString());
      throw new AuthException(311, "Certificate chain for the signer of the OCSP response could not be validated");
    }
  }

  /**
   * checks, that
   * producedAt is no more than timeTolerance seconds before checkTime, if nextUpdate is not set,
   * otherwise that nextUpdate is no more than timeTolerance seconds before checkTime.
   * 
   * @param producedAt
   * @param nextUpdate
   * @param checkTime
   * @throws AuthException
   */
  private final void checkResponseAge(Date producedAt, Date nextUpdate, Date checkTime) throws AuthException {
    // Without a check time the age is never checked.
    if (checkTime == null) {
      return;
    }

    // 30 seconds applies only without settings. With settings the configured value is used
    // instead, and 0 or less disables the check.
    int timeTolerance = 30;
    if (null != settings) {
      // Check if the OCSP time tolerance has been set in the properties:
      timeTolerance = settings.getTimeTolerance();
      // A value of zero or below configures that the OCSP response age will not be checked at all.
      if (0 >= timeTolerance) {
        Logger.warn("OCSP response age not checked, according to properties.");
        return;
      }
      Logger.debug("OCSP time tolerance set to " + timeTolerance + " seconds, according to properties.");
    }

    // Example: producedAt 10:00:00, check time 10:00:45 and a tolerance of 30 s give 45 > 30, so
    // 310. Integer division truncates, so 30.9 s still passes. A producedAt after the check time
    // always passes.
    if (nextUpdate == null) {
      // nextUpdate field not set
      Logger.trace("Maximum accepted OCSP response age at check date " + timeTolerance + " seconds.");
      // Check if the OCSP response was produced timeTolerance seconds before the checkTime.
      if ((checkTime.getTime() - producedAt.getTime()) / 1000 > timeTolerance) {
        String errorText = "Status of certificate is unknown, because the OCSP response was produced at " + producedAt
          + ". That is more than the accepted " + timeTolerance + " seconds before the check date " + checkTime;
        Logger.error(errorText);
        throw new AuthException(310, errorText);
      }
    } else {
      // nextUpdate field set
      Logger.trace("Maximum accepted exceedance of the announced next update of the OCSP response at check date " + timeTolerance + " seconds.");
      // Check if the announced next update lies no more than timeTolerance seconds before the checkTime.
      if ((checkTime.getTime() - nextUpdate.getTime()) / 1000 > timeTolerance) {
        String errorText = "Status of certificate is unknown, because the OCSP response produced at " + producedAt
          + " has an announced next update at " + nextUpdate + ". That is more than the accepted " + timeTolerance
          + " seconds before the check date " + checkTime;
        Logger.error(errorText);
        throw new AuthException(310, errorText);
      }
    }
  }

}
