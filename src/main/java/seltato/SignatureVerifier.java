/*
 * Verifies one signer of a signature, or of content covered only by time stamps or evidence
 * records, and returns a VerifyResult with a numeric result code, messages, detail objects and an
 * ordered event list. The long validate overload works in stages: evidence records first, since
 * their earliest archive date becomes the date for checking the signature's algorithms; then
 * format detection to get a SignatureSource and signer; then archive v3, content and document time
 * stamps; then the signer certificate through verifySigner, the signature itself, attribute
 * certificates, and OCSP or external status along each chain. Locals such as valid, trustOK, the
 * stopped flags and signingTime are shared by the stages and decide the result code. That code
 * then picks one main status event, and the separately collected event lists are merged in a fixed
 * order at the end. The short overload delegates to the long one with defaults.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Signature verification.
 */
public class SignatureVerifier {

  /**
   * Validate a signature.
   *
   * @param vc                 the initialized verification context
   * @param signedData         the signed document or the detached signature
   * @param sigSource          the signature source or {@code null}
   * @param origFileName       the original file name of the signed document
   * @param signedContent      the signed content, may be {@code null}
   * @param contentDigest      the digest over the signed content or {@code null}
   * @param signerName         the name of the signer
   * @param docTimeStamp       a document time-stamp or {@code null}
   * @param contentTimeStamp   a content time-stamp or {@code null}
   * @param evidenceRecords    evidence records or {@code null}
   * @param digestType         the digest type
   * @param keyLookup          an external source for issuer keys or {@code null}
   * @param ocspFailsCert      treat certificate as invalid in case the OCSP
   *                           response cannot be evaluated
   * @param ocspStrict         strict OCSP response validation
   * @param signerIndex        index of the signer to check
   * @param baseUri            the base URI for XML signatures
   * @param extCerts           certificates for the signer or {@code null}
   * @param reqChain           require a trusted chain
   * @param defMaxCertCacheAge max. age of cached certificate data
   * @param checkRevocation    perform revocation checking
   * @param checkCrl           use CRLs
   * @param checkQualification check the qualification of the signer
   * @param digPrefDate        date used when the signature carries no signing time
   * @param conn               the DB connection to use
   * @return the signature verification result
   */
  public static VerifyResult validate(VerifyContext vc, byte[] signedData, SignatureSource sigSource,
                                      String origFileName, byte[] signedContent, DocumentDigest contentDigest, String signerName,
                                      byte[] docTimeStamp, byte[] contentTimeStamp, byte[][] evidenceRecords, int digestType,
                                      IssuerLookup keyLookup, boolean ocspFailsCert, boolean ocspStrict, int signerIndex,
                                      String baseUri, X509Cert[] extCerts, boolean reqChain, Long defMaxCertCacheAge,
                                      boolean checkRevocation, boolean checkCrl, boolean checkQualification, Date digPrefDate, Connection conn) {
    // Delegates with digestValue, attrLookup and setCertValid set to null and with checkPolicy and
    // checkSignature false; defMaxCertCacheAge is passed on as certsMaxAge.
    return validate(vc, signedData, sigSource, origFileName, signedContent, contentDigest,
        null, signerName, docTimeStamp, contentTimeStamp, evidenceRecords,
        digestType, keyLookup, ocspFailsCert, ocspStrict, (AttrCertLookup) null, signerIndex,
        baseUri, extCerts, reqChain, defMaxCertCacheAge,
        false, null, false, checkRevocation, checkCrl, checkQualification, digPrefDate, conn);
  }

  /**
   * Validates a signature.
   *
   * @param vc                 the initialized verification context
   * @param signedData         the signed document or the detached signature
   * @param sigSource          the signature source or {@code null}
   * @param origFileName       the original file name of the signed document
   * @param signedContent      the signed content, may be {@code null}
   * @param contentDigest      the digest over the signed content or {@code null}
   * @param digestValue        the message digest value
   * @param signerName         the name of the signer
   * @param docTimeStamp       a document time-stamp or {@code null}
   * @param contentTimeStamp   a content time-stamp or {@code null}
   * @param evidenceRecords    evidence records or {@code null}
   * @param digestType         the digest type
   * @param keyLookup          an external source for issuer keys or {@code null}
   * @param ocspFailsCert      treat certificate as invalid in case the OCSP
   *                           response cannot be evaluated
   * @param ocspStrict         strict OCSP response validation
   * @param attrLookup         external certificate status or {@code null}
   * @param signerIndex        index of the signer to check
   * @param baseUri            the base URI for XML signatures
   * @param extCerts           certificates for the signer or {@code null}
   * @param reqChain           require a trusted chain
   * @param certsMaxAge        max. age of cached certificate data
   * @param checkPolicy        passed to the chain validation; an untrusted
   *                           signer certificate marks the chain as invalid
   * @param setCertValid       externally set certificate status or {@code null}
   * @param checkSignature     initial state of the signing usage check
   * @param checkRevocation    perform revocation checking
   * @param checkCrl           use CRLs
   * @param checkQualification check the qualification of the signer
   * @param digPrefDate        date used when the signature carries no signing time
   * @param conn               the DB connection to use
   * @return the signature verification result
   */
  public static VerifyResult validate(VerifyContext vc, byte[] signedData, SignatureSource sigSource,
                                      String origFileName, byte[] signedContent, DocumentDigest contentDigest,
                                      byte[] digestValue, String signerName, byte[] docTimeStamp, byte[] contentTimeStamp,
                                      byte[][] evidenceRecords, int digestType, IssuerLookup keyLookup, boolean ocspFailsCert,
                                      boolean ocspStrict, AttrCertLookup attrLookup, int signerIndex,
                                      String baseUri, X509Cert[] extCerts, boolean reqChain,
                                      Long certsMaxAge, boolean checkPolicy,
                                      Boolean setCertValid, boolean checkSignature,
                                      boolean checkRevocation, boolean checkCrl,
                                      boolean checkQualification, Date digPrefDate, Connection conn) {

    // Stays -1 only when a signer exists but there is no signature source, no content time stamp
    // was given, and neither "valid and trusted" nor "valid and no chain required" holds; -1 then
    // falls to the default main status 6017.
    int ret = -1;
    // Set only for the last PDF signature when further changes are allowed; at the end it is
    // placed near the front of the events, framed by event 14.
    ValidationEvent contentEvent = null;
    // Set only when a PKCS#7 source reports an invalid structure; it does not stop verification by
    // itself.
    ValidationEvent cmsEvent = null;
    // Collects certificate, attribute certificate and OCSP events; the other lists are inserted
    // before or appended after it in the final assembly.
    Vector events = new Vector();
    ValidationEvent ocspEvent = null;
    // Signature-level information events; at the end the whole list is inserted at the front of
    // events, ahead of the signer certificate events.
    Vector preEvents = new Vector();
    // Stays null when there are no evidence records, so the final assembly adds no evidence block.
    Vector eviEvents = null;
    // Each of these three lists holds one Vector of events per time stamp, kept in stamp order,
    // and after the main status they are appended as archive, then content, then document stamps.
    LinkedList docTimeStamps = new LinkedList();
    LinkedList contentTimeStamps = new LinkedList();
    LinkedList archiveTimeStamps = new LinkedList();
    // Becomes true only when at least one valid record has an archive date earlier than the
    // current time; with no signer it selects result 11 instead of 12.
    boolean evidenceValid = false;

    Vector msgs = new Vector();
    Vector details = new Vector();

    // Filled only when a VerifyFailure reaches the outer catch, which also sets result -8.
    String failureText = null; // for VerifyFailures
    // Holds the OCSP result of the signer certificate itself (chain index 0) and only when that
    // certificate was queried with an issuer key.
    OcspResult ocspState = null;
    // Three states: null means no comparison was made, true forces the signature invalid and can
    // yield result -4, false adds the unchanged-content event.
    Boolean contentChanged = null;
    // Set only when the certificate is marked untrusted and checkPolicy is on; it overrides the
    // main status with 6030.
    boolean chainInvalid = false;
    SignerCheck signerCheck = null;

    try {

      // Remains null unless evidence records give a valid archive date; it is passed to the
      // signature verification calls as the date for checking the signature.
      Date timeTheSigIsValid = null;
      // Null and empty record arrays both give zero, so step 1 is skipped.
      int evidCount = evidenceRecords == null ? 0 : evidenceRecords.length;

      /* 1. Verify evidence records (first) to check if they affect the signature 
       */
      if (evidCount > 0) {
        boolean bMultiEvi = evidCount > 1;
        Logger.info("Utilizing " + (bMultiEvi ? evidCount + "" : "an")
            + " evidence record" + (bMultiEvi ? "s" : "") + " for signature verification.");
        eviEvents = new Vector();
        // Event 2008 opens the evidence block; each record failure below adds 6028 to the same
        // list.
        eviEvents.add(new ValidationEvent(2008));
        try {
          // read evidence records
          EvidenceRecord[] records = new EvidenceRecord[evidCount];
          for (int e = 0; e < evidCount; e++) {
            // Each record is parsed from its own byte array; a parse error jumps to the catch
            // below, which discards every record, not only the faulty one.
            records[e] = new EvidenceRecord(new ByteArrayInputStream(evidenceRecords[e]));
          }
          // When no signed document is given, signedContent is passed instead, so records can
          // cover plain content with no signature at all.
          EvidenceResult[] evidenceResults = EvidenceRecord.verifyAll(records, signedData, signerIndex,
              null, null == signedData ? signedContent : null, null, null, vc.getCertValidator(certsMaxAge, conn), digestType, eviEvents);
          // A null result means the records cannot be used; timeTheSigIsValid stays null and the
          // signature is checked without an evidence date.
          if (null == evidenceResults) {
            Logger.warn("Evidence record" + (bMultiEvi ? "s are" : " is") + " not sufficient for signature validation.");
            eviEvents.add(new ValidationEvent(6028));
          } else {
            // The loop keeps the earliest archive date from valid records, starting at the current
            // time. Example: valid records dated D1 and D2 with D1 before D2 and both in the past
            // give D1; a valid record with a null date, or one not before now, leaves the flag
            // false.
            timeTheSigIsValid = new Date(); // today
            boolean bUseArchiveTS = false;
//  obtain the archive time stamps with the smallest time
            for (int e = 0; e < evidCount; e++) {
              EvidenceResult er = evidenceResults[e];
              if (er.isValid()) {
                Date archiveDate = er.getArchiveDate();
                if (null != archiveDate && archiveDate.before(timeTheSigIsValid)) {
                  timeTheSigIsValid = archiveDate;
                  bUseArchiveTS = true;  // one successfully validated archive time stamp is needed
                }
              } else {
                Logger.warn("Evidence record could not be validated and will be ignored: " + er.getError());
                eviEvents.add(new ValidationEvent(6028));
              }
            }
            if (bUseArchiveTS) {
              // True when the caller gave neither a document nor a source, so the records stand
              // alone; this picks event 4009 instead of 4005.
              boolean recordsOnly = null == signedData && null == sigSource;
              Logger.notice(
                  "Evidence record " + (bMultiEvi ? "s" : "")
                  + " validate signature. Setting the algorithm validity check date for the signature to the date of the first archive timestamp: " + timeTheSigIsValid);
              eviEvents.add(new ValidationEvent(recordsOnly ? 4009 : 4005, timeTheSigIsValid));
              // Only this line sets evidenceValid; it decides result 11 when no signer certificate
              // is found.
              evidenceValid = true;
            }
          }
        } catch (Exception e) {
          // Any exception while reading or checking records is logged and recorded as 6028, and
          // verification of the signature goes on without evidence.
          Logger.exception(e);
          Logger.warn("Evidence record(s) could not be validated and will be ignored: " + e.getMessage());
          eviEvents.add(new ValidationEvent(6028));
        }
      }

      /* 2. Verify next the signature (enrich certificate list and time) 
       */

      X509Cert signer = null;
      // Null means undecided; time stamp, structure and content checks set it to false, and the
      // signature check fills it only while it is still null, so an earlier failure is kept.
      Boolean valid = null;
      // Set when the signature format is rejected; it yields result 10 unless an earlier branch of
      // the result decision applies.
      boolean wrongAlgorithm = false;
      // Set only in the generic CMS branch; it feeds verifyContent, the length event and the
      // detached content comparison.
      byte[] contentBytes = null;
      // Starts as the caller's preferred date; the source's signing time, a content time stamp
      // (when there is no source) or a successful document time stamp can replace it before the
      // signer check.
      Date signingTime = digPrefDate;

      // The checks are made independently, but the branches below take the first match in the
      // order PDF, PKCS#7, XML; without a document all three are false.
      boolean isPDF = null == signedData ? false : FormatDetector.isPdf(signedData);
      boolean isPKCS7 = null == signedData ? false : FormatDetector.isPkcs7(signedData);
      boolean isXML = null == signedData ? false : FormatDetector.isXml(signedData, null);
      boolean isNoSignature = false;
      String expMsg = "";

      // With neither a document nor evidence records, the first external certificate is taken as
      // signer and the signature is preset as valid; a document-less call with evidence records
      // instead goes to the generic branch below.
      if (null == signedData && null == evidenceRecords) {
//  no signature source available
        signer = extCerts == null ? null : extCerts[0];
        valid = new Boolean(true);

      } else {

        if (isPDF) {

          if (null == sigSource) {
            // A source passed in by the caller is reused as is; the PDF code casts it to
            // PdfSignatureSource.
            sigSource = new PdfSignatureSource(signedData);
          }
//  only for the last signature
          if ((signerIndex + 1) == sigSource.getCount()) {
            PdfSignatureDict sigdict = ((PdfSignatureSource) sigSource).getSignatureDict(signerIndex);
            boolean noChange = sigdict.isSignatureOnly();
            int changeType = sigdict.getPermissionLevel();
            // Changes are allowed after this signature: permission level 1 or lower yields event
            // 6050, any higher level yields event 5009.
            if (!noChange) {
              if (changeType <= 1) {
                contentEvent = new ValidationEvent(6050);
              } else {
                contentEvent = new ValidationEvent(5009);
              }
            }
          }

          if (null != signedContent) {
            // The content counts as changed when the signed content differs byte for byte from the
            // whole document.
            contentChanged = new Boolean(!Util.equals(signedContent, signedData));
          }

        } else if (isPKCS7) {

          if (null == sigSource) {
            sigSource = new Pkcs7Source(signedData);
          }
          Pkcs7Source cms = ((Pkcs7Source) sigSource);
          // The invalid-structure event is only recorded here; the cast above requires a
          // caller-supplied source to be a Pkcs7Source.
          if (!cms.isValid()) {
            cmsEvent = new ValidationEvent(5011);
          }
          if (null != signedContent) {
            contentChanged = new Boolean(!Util.equals(signedContent, signedData));
          }

        } else if (isXML) {
          if (null == sigSource) {
            // The document is parsed only when no source was supplied; baseUri is handed to the
            // XML source with the parsed signature.
            ParsedSignature ps = SignatureParser.parse(signedData);
            sigSource = new XmlSignatureSource(ps, baseUri);
          }

        } else {
          if (null == sigSource) {
//    A CMS attached or detached signature is supported.
            sigSource = null == signedData ? null : new CmsSignatureSource(signedData);
          }

          // For a CMS signature, signedContent is the content that verifyContent checks and whose
          // length is reported.
          contentBytes = signedContent;

        }

        if (null != sigSource) {
          // Event 2000 and the source's file name, signer name and notes are recorded only when a
          // source exists.
          preEvents.add(new ValidationEvent(2000));
          if (null != origFileName) {
            preEvents.add(new ValidationEvent(1006, origFileName));
          }
          String sName = sigSource.getSignerName(signerIndex);
          if (null != sName) {
            preEvents.add(new ValidationEvent(1014, sName));
          }
          String notes = sigSource.getNotes(signerIndex);
          if (null != notes) {
            preEvents.add(new ValidationEvent(1019, notes));
          }
        }

        // The caller's signer name is recorded even when there is no signature source.
        if (null != signerName) {
          preEvents.add(new ValidationEvent(1005, signerName));
        }

        // This flag is passed to every time stamp verification below.
        isNoSignature = sigSource == null;
        if (!isNoSignature) {
//  obtain the signing time
          signingTime = sigSource.getSigningTime(signerIndex);
          if (null == signingTime) {
//  use the given date as substitute
            signingTime = digPrefDate;
            // Without a signing time in the signature, event 1001 carries 5002 and the caller's
            // date is used instead.
            preEvents.add(new ValidationEvent(1001, 5002));
          } else {
            preEvents.add(new ValidationEvent(1001, signingTime));
          }

          if (sigSource.hasTimeZone(signerIndex)) {
            preEvents.add(new ValidationEvent(1025, sigSource.getTimeZone(signerIndex)));
          }

          String contactInfo = sigSource.getContactInfo(signerIndex);
          if (null != contactInfo) {
            preEvents.add(new ValidationEvent(1026, contactInfo));
          }

          String loc = sigSource.getLocation(signerIndex);
          if (null != loc) {
            preEvents.add(new ValidationEvent(1027, loc));
          }

        }

        // Event 1007 records the verification time from the current clock.
        preEvents.add(new ValidationEvent(1007, new Date()));

        // External certificates go into the source's certificate pool, which verifySigner later
        // hands to the chain validator; without a source they are only logged as ignored.
        if (null != extCerts) {
//  add external certs for the signer
          for (int e = 0; e < extCerts.length; e++) {
            if (null == sigSource) {
              Logger.warn("External signer's certificate ignored as no signature was provided.");
            } else {
              sigSource.addCertificate(extCerts[e]);
            }
          }
        }

        if (null != sigSource) {
//  obtain the signer's certificate
          signer = sigSource.getSigner(signerIndex);
        }
      } // end: if verifying a signature is required

//  3. Verify the archive time stamps v3

      if (null != sigSource) {
        // Archive v3 time stamps are checked only for a source and need the signed content to
        // rebuild the hashed data.
        TimeStampBlob[] stamps = sigSource.getTimeStampsV3(signerIndex);
        if (null != stamps) {
          for (int i = 0; i < stamps.length; i++) {
            TimeStampBlob stampBlob = stamps[i];

            Vector eventList = new Vector();
            // The list is added before it is filled, so archiveTimeStamps keeps the stamps' order
            // even when a stamp is skipped.
            archiveTimeStamps.add(eventList);
            if (null == signedContent) {
              Logger.warn("Cannot validate the archive time stamp V3 since the signed content is not available.");
              // A missing content yields event 5010 only; valid is left as it is and no framing
              // events are added.
              eventList.add(new ValidationEvent(5010));
            } else {

              boolean stampFailed;
              // check hash index

              if (!sigSource.checkHashIndex(signerIndex, i)) {
                stampFailed = true;
                Logger.warn("The archive time stamp V3 is not valid since its ATSHashIndexV3 is not valid. That means a part of the signature that was present when the archive time stamp was applied has been removed since that time.");
                eventList.add(new ValidationEvent(6044));
              } else {

                TimeStamp stamp = new TimeStamp(stampBlob);
                byte[] docBytes = null;
                // The archive hash input is built for stamp index i from the signed content;
                // docBytes stays null, so only this data is checked.
                byte[] tohash = sigSource.getArchiveHash(i, signedContent, signerIndex);
                Vector receivedDigests = new Vector(); // ignored
                boolean timestampok = stamp.verify(docBytes, tohash, new Date(), vc.getCertValidator(certsMaxAge, conn), msgs, details, receivedDigests, eventList, 60L, isNoSignature, checkQualification);
                stampFailed = !timestampok;
              }
              if (stampFailed) {
                // A failed archive stamp makes the signature invalid; since valid is no longer
                // null, the later signature check cannot reset it.
                valid = new Boolean(false);
              }

              // Inserting at index 0 in reverse gives the order 2018, then 6045 or 4010, then 14,
              // then the stamp's own events.
              eventList.insertElementAt(new ValidationEvent(14), 0);
              eventList.insertElementAt(new ValidationEvent(stampFailed ? 6045 : 4010), 0);
              eventList.insertElementAt(new ValidationEvent(2018), 0);
            }

          }
        }

      }

      /*  4. verify the content time stamps
       */
      // collect all time stamps for the content
      LinkedList tsList = new LinkedList();
      // Embedded content stamps are taken from the source first, then the caller's
      // contentTimeStamp is appended.
      if (null != sigSource) {
        TimeStampBlob[] stampBlobs = sigSource.getTimeStamps(signerIndex);
        if (null != stampBlobs) {
          for (int i = 0; i < stampBlobs.length; i++) {
            tsList.add(new TimeStamp(stampBlobs[i]));
          }
        }
      }
      if (null != contentTimeStamp) {
        tsList.add(new TimeStamp(new ByteArrayInputStream(contentTimeStamp)));
      }

      for (Iterator it = tsList.iterator(); it.hasNext();) {
        TimeStamp ts = (TimeStamp) it.next();

        Vector eventList = new Vector();
        contentTimeStamps.add(eventList);
        boolean stampFailed;

        // The caller's digestValue is used only when no signed content is given.
        byte[] tohash = null == signedContent ? digestValue : null;
        // the detached content that was signed
        byte[] contentbytes;
        // A detached source supplies its own content; otherwise the signed content is checked,
        // which may be null.
        if (null != sigSource && sigSource.isDetached()) {
          contentbytes = sigSource.getDetachedContent(signerIndex);
        } else {
          contentbytes = signedContent;
        }

        // Falls back to contentDigest when neither content nor digestValue exists. With no stored
        // digest, it hashes getData() with the stamp's algorithm and stores the result with
        // setDigest, so later stamps read that stored value back.
        if (null == signedContent && null == tohash && null != contentDigest) {
          // use hash from content digest		
          tohash = contentDigest.getBytes();
          if (null == tohash) {
            AlgorithmIdentifier algid = ts.getHashAlgorithm();
            if (null == algid) {
              // This exception reaches the outer catch, which sets the result from the exception
              // type and skips the rest of the verification.
              throw new AuthException("Content time stamp has no algorithm identifier.");
            }
            HashAlgorithm hash = HashFactory.create(algid.getOid());
            hash.update(contentDigest.getData());
            tohash = hash.digest();
            contentDigest.setDigest(tohash);

          }
        }

        Vector receivedDigests = new Vector(); // ignored
        boolean timestampok = ts.verify(contentbytes, tohash, new Date(), vc.getCertValidator(certsMaxAge, conn), msgs, details, receivedDigests, eventList, 60L, isNoSignature, checkQualification);
        // With no source the signer comes from the stamp; with several stamps the last one
        // processed is used, and only a successful stamp replaces signingTime.
        if (null == sigSource) {
          signer = ts.getSigner();  // assume signer from signature time stamp
        }
        // A failed stamp makes the signature invalid, as with archive stamps.
        if (!timestampok) {
          stampFailed = true;
          valid = new Boolean(false);
        } else {
          stampFailed = false;
          if (null == sigSource) {
            signingTime = ts.getTime();  // time-stamp
          }
        }
        // The final order is 2019, then 6041 or 4008, then 14, then the stamp's events.
        eventList.insertElementAt(new ValidationEvent(14), 0);
        eventList.insertElementAt(new ValidationEvent(stampFailed ? 6041 : 4008), 0);
        eventList.insertElementAt(new ValidationEvent(2019), 0);
      }

      /*  5. verify the document time stamps
       */

      tsList = new LinkedList();
      // Document time stamps are handled only when a source exists; otherwise the caller's
      // docTimeStamp is ignored.
      if (null != sigSource) {
        // This list runs parallel to tsList, one entry per stamp; removeFirst in the loop keeps
        // each stamp paired with its entry.
        LinkedList digests = new LinkedList();
        TimeStampBlob[] stampBlobs = sigSource.getDocTimeStamps(signerIndex);
        if (null != stampBlobs) {
          for (int i = 0; i < stampBlobs.length; i++) {
            tsList.add(new TimeStamp(stampBlobs[i]));
            // Embedded stamps are each paired with the source's document digest; the caller's
            // stamp at 453 is paired with the raw document bytes.
            digests.add(sigSource.getDocDigest(signerIndex));
          }
        }
        if (null != docTimeStamp) {
          tsList.add(new TimeStamp(new ByteArrayInputStream(docTimeStamp)));
          digests.add(signedData);
        }

        for (Iterator it = tsList.iterator(); it.hasNext();) {
          TimeStamp ts = (TimeStamp) it.next();
          // theDigest is passed as the first argument of verify and docBytes, which is always null
          // here, as the second.
          byte[] theDigest = (byte[]) digests.removeFirst();

          Vector eventList = new Vector();
          docTimeStamps.add(eventList);
          boolean stampFailed;

          byte[] docBytes = null;
          Vector receivedDigests = new Vector(); // ignored
          boolean timestampok = ts.verify(theDigest, docBytes, new Date(), vc.getCertValidator(certsMaxAge, conn), msgs, details, receivedDigests, eventList, 60L, isNoSignature, checkQualification);
          // As with the other stamps, a failure makes the signature invalid; each successful stamp
          // overwrites signingTime, so the last successful one decides the date used for the
          // signer check.
          if (!timestampok) {
            stampFailed = true;
            valid = new Boolean(false);
          } else {
            stampFailed = false;
//  update signer info
            signingTime = ts.getTime();  // time-stamp
          }
          // The final order is 2001, then 6020 or 4002, then 14, then the stamp's events.
          eventList.insertElementAt(new ValidationEvent(14), 0);
          eventList.insertElementAt(new ValidationEvent(stampFailed ? 6020 : 4002), 0);
          eventList.insertElementAt(new ValidationEvent(2001), 0);
        }
      }

      // Without a signer certificate all signer, OCSP and signature checks are skipped and the
      // result is 11 or 12.
      if (null != signer) {
//  verify the signer

        Vector msgs1 = new Vector();
        Vector details1 = new Vector();
        Vector events1 = new Vector();
        signerCheck = verifySigner(signer, sigSource, vc, checkRevocation, checkCrl,
            checkPolicy, setCertValid, checkSignature, signingTime, certsMaxAge, msgs1, details1, events1, conn);

//  validate once more when OCSP and CRL are both enabled
        if (signerCheck.getValidity() == 0 && vc.isOcspEnabled() && vc.isCrlEnabled()) {
          signerCheck = verifySigner(signer, sigSource, vc, checkRevocation, checkCrl, checkPolicy, checkSignature,
              signingTime, certsMaxAge, msgs1, details1, events1, conn);
        }

        if (null != signedData) {
//  verify signing
          boolean nonSigning = signerCheck.isNonSigning();

          // A certificate flagged as non-signing turns off the qualification check for the rest of
          // the method, including the attribute certificate checks.
          if (nonSigning) {
            checkQualification = false; // suppressed
          }

          // The non-short-circuit & evaluates both sides; the state is true only when
          // qualification is checked and the signer is qualified or has a full chain.
          boolean finalValidationState = checkQualification
              & (signer.isQualified() || signerCheck.hasFullChain());
          // Unless the state is true, the message from 10270006 is inserted twice into the log
          // line.
          String qual = finalValidationState ? "" : Messages.get(10270006) + " ";

          Logger.info(Messages.get(13000086) + qual
              + Messages.get(13000087) + qual + Messages.get(13000088));

          try {

            // A failure to read the algorithm only drops event 1015; verification goes on.
            HashAlgorithm alg = null;
            try {
              alg = sigSource.getSignatureAlgorithm(signerIndex);
            } catch (Exception e) {
              Logger.warn("unable to get signing algorithm: " + e.getMessage());
            }

            // Detached and attached signatures add the same format events, except that the generic
            // case records 31 for detached and 30 for attached.
            if (sigSource.isDetached()) {

              if (isPDF) {
                preEvents.add(new ValidationEvent(32, 34));
              } else if (isPKCS7) {
                preEvents.add(new ValidationEvent(32, 37));
              } else if (isXML) {
                preEvents.add(new ValidationEvent(32, 36));
              } else {
                preEvents.add(new ValidationEvent(32, 31));
              }

              byte[] sigBytes = sigSource.getSignatureBytes();
              // The signature size is logged as -1 when the source returns no bytes.
              preEvents.add(new ValidationEvent(1008, Integer
                  .toString(null == sigBytes ? -1 : sigBytes.length)));
              if (alg != null) {
                preEvents.add(new ValidationEvent(1015, alg.getName()));
              }

              // timeTheSigIsValid comes from the evidence records and may be null; the
              // second-to-last argument is always false on this path.
              boolean sigvalid = sigSource.verify(signerIndex, timeTheSigIsValid, vc.getCertValidator(certsMaxAge, conn), finalValidationState, false, preEvents);

              // do not override an error state!
              if (null == valid) {
                valid = new Boolean(sigvalid);
              }

            } else {

              if (isPDF) {
                preEvents.add(new ValidationEvent(32, 34));
              } else if (isPKCS7) {
                preEvents.add(new ValidationEvent(32, 37));
              } else if (isXML) {
                preEvents.add(new ValidationEvent(32, 36));
              } else {
                preEvents.add(new ValidationEvent(32, 30));
              }

              if (null != contentBytes) {
                preEvents.add(new ValidationEvent(1008, Integer
                    .toString(contentBytes.length)));
              }

              if (alg != null) {
                preEvents.add(new ValidationEvent(1015, alg.getName()));
              }

              // The content bytes are null unless the generic CMS branch set them; the cast
              // requires the source to be a CmsSignatureSource.
              boolean sigvalid = ((CmsSignatureSource) sigSource).verifyContent(signerIndex, contentBytes,
                  contentDigest, digestValue, null, timeTheSigIsValid, finalValidationState, preEvents);

              // do not override an error state!
              if (null == valid) {
                valid = new Boolean(sigvalid);
              }

            }
          } catch (SignatureFormatException e) {
            valid = new Boolean(false);
            wrongAlgorithm = true;
            expMsg = e.getMessage();
          }
        }

        // An undecided state counts as invalid.
        boolean validResult = valid == null ? false : valid.booleanValue();
        String validStr = validResult ? Messages.get(90000076) : Messages.get(10270002);
        // The failure text expMsg is appended only when the result is invalid.
        msgs.add(validStr + Messages.get(10050010) + signer.getSubject().getCommonName()
            + Messages.get(10050011) + (validResult ? "" : " " + expMsg));

        if (null != signedData) {

//  add the involved signature object
          details.add(sigSource);

//  check the partial structure
          try {
            // A structure error forces the signature invalid even after a successful cryptographic
            // check and adds event 6040.
            sigSource.validateStructure();
          } catch (Exception e) {
            valid = new Boolean(false);
            msgs.add(Messages.get(60006040) + " " + e.getMessage());
            preEvents.add(new ValidationEvent(6040, e.getMessage()));
          }

          // For detached non-PDF signatures with CMS content, this comparison replaces any earlier
          // content comparison result.
          if (sigSource.isDetached() && contentBytes != null && !isPDF) {
            contentChanged = new Boolean(!Util.equals(contentBytes, sigSource.getSignatureBytes()));
          }

          // A changed content forces invalid and adds 6021; an unchanged one adds 35.
          if (null != contentChanged) {
            if (contentChanged) {
              valid = new Boolean(false);
            }
            msgs.add(Messages.get(10270005) + " "
                + (contentChanged ? Messages.get(10270006) : "") + " "
                + Messages.get(10270007));
            preEvents.add(new ValidationEvent(contentChanged ? 6021 : 35));
            // The detail uses the length of signedContent.
            details.add("Signed document of "
                + signedContent.length + " bytes length.");
          }

          if (sigSource != null && isPDF) {
            // Standard PDF signature dictionary entries become events; SubFilter is read as UTF-8,
            // the other entries as ISO-8859-1.
            PdfSignatureDict sdict = ((PdfSignatureSource) sigSource).getSignatureDict(signerIndex);
            if (sdict.hasKey("SubFilter")) {
              String filter = sdict.getString("SubFilter", "UTF-8");
              preEvents.add(new ValidationEvent(1024, filter));
            }
            if (sdict.hasKey("Name")) {
              String value = sdict.getString("Name", "ISO-8859-1");
              preEvents.add(new ValidationEvent(1020, value));
            }
            if (sdict.hasKey("Reason")) {
              String value = sdict.getString("Reason", "ISO-8859-1");
              preEvents.add(new ValidationEvent(1022, value));
            }
            if (sdict.hasKey("Notarization")) {
              String value = sdict.getString("Notarization", "ISO-8859-1");
              preEvents.add(new ValidationEvent(1023, value));
            }
            if (sdict.hasKey("ContactInfo")) {
              String value = sdict.getString("ContactInfo", "ISO-8859-1");
              preEvents.add(new ValidationEvent(1021, value));
            }
            if (sdict.hasKey("Location")) {
              String value = sdict.getString("Location", "ISO-8859-1");
              preEvents.add(new ValidationEvent(1028, value));
            }
          }
        }

        boolean trustOK = false;
        // Trust starts true only for validity 1 with signing usage; the attribute certificate and
        // OCSP checks below can only clear it.
        if ((signerCheck.getValidity() == 1) && signerCheck.hasSigningUsage()) {
          trustOK = true;
        }

        // The signer check's output follows what the signature and stamp steps added before.
        msgs.addAll(msgs1);
        details.addAll(details1);
        events.addAll(events1);

//  verify attribute certificate(s)
        boolean attrStopped = false;
        if (null != sigSource) {
          // Each attribute certificate is validated against the signing time; any result other
          // than 1 clears trustOK.
          Enumeration bagEnum = sigSource.getAttributeCerts(signer, signerIndex);
          while (null != bagEnum && bagEnum.hasMoreElements()) {

            events.add(new ValidationEvent(2003));
            CertAttribute certAttribute = (CertAttribute) bagEnum.nextElement();
            Vector chain = new Vector();
            if (vc.getCertValidator(certsMaxAge, conn).validateAttributeCert(certAttribute, signingTime, msgs, details, chain, events, checkRevocation, checkCrl, checkPolicy) != 1) {
              trustOK = false;
            }

            //  OCSP response checking for the chain of the attribute certificate
            int ocspEventsIndex = events.size();
            Vector attrOcspEvents = new Vector();
            boolean ocspRequested = false;

            // Status checks run only with a key lookup or an external status source; otherwise
            // event 5006 is recorded below.
            if (null != keyLookup || null != attrLookup) {

              if (chain.isEmpty()) {
                Logger.warn("No CA cert is known for the attribute certificate -> no OCSP request possible");
              } else {

                // Each chain entry is checked with the next entry as its issuer, so the last entry
                // is never checked; a chain of one entry runs no loop and ends with event 5006.
                for (int j = 0; j < chain.size() - 1; j++) {
                  byte[] issuerKey = null;
                  CertPathEntry cert = (CertPathEntry) chain.get(j);
                  X509Cert intermediate = (X509Cert) chain.get(j + 1);
                  byte[] sn = cert.getKeyId();

                  // The external lookup is tried first and the signature's own certificates
                  // second.
                  if (null != keyLookup) {
                    issuerKey = keyLookup.findIssuerKey(sn);
                  }
                  if (null == issuerKey) {
                    issuerKey = sigSource.findIssuerKey(sn);
                  }
                  AttrCertStatus attrStatus = null;
                  if (null != attrLookup) {
                    attrStatus = attrLookup.get(sn);
                  }

                  Vector ocspEvents = new Vector();
                  // A known issuer key triggers a live OCSP check; without one, an external status
                  // is used if present; with neither, the link adds no events.
                  if (null != issuerKey) {
// actual request for OCSP
                    ocspEvents.add(new ValidationEvent(2016));
                    ocspRequested = true;
                    OcspChecker checker = vc.getOcspChecker(conn);
                    OcspResult attrOcspState = new OcspResult(issuerKey);
                    attrOcspState.setDate(signingTime);
                    attrOcspState.setEvents(ocspEvents);

                    // No stored response is passed, so the checker works without a prepared
                    // response.
                    byte[] ocsp = null;

// perform OCSP request
                    try {
                      checker.validateResponse(
                          cert, intermediate, attrOcspState.getRequestType(), attrOcspState,
                          vc.getCertValidator(certsMaxAge, conn), ocsp, ocspStrict);

                      // The event at index 1, after the opening 2016, is used as the headline; an
                      // unknown status replaces it with 5005.
                      ocspEvent = ocspEvents.size() > 1 ? (ValidationEvent) ocspEvents.get(1) : null;
                      if (attrOcspState.isUnknown()) {
                        ocspEvent = new ValidationEvent(5005);
                      }

                    } catch (Exception e) {
                      // Code 308 always stops trust in the attribute certificate; other failures
                      // stop it only when ocspFailsCert is set.
                      if (e instanceof AuthException && ((AuthException) e).getCode() == 308) {
                        Logger.warn("Attribute certificate is not valid: " + e.getMessage());
                        attrStopped = true;
                      } else {
                        Logger.warn("The OCSP response for an attribute certificate cannot be evaluated: " + e.getMessage());
                        Logger.exception(e);
                        attrStopped |= ocspFailsCert;
                      }
                      ocspEvent = ocspEvents.size() > 0 ? (ValidationEvent) ocspEvents.lastElement() : null;
                    }

                    Vector ocspMsgs = attrOcspState.getEvents();
                    if (null != ocspMsgs) {
                      msgs.addAll(ocspMsgs);
                    }

                  } else if (null != attrStatus) {
                    // Any error in the external status counts as revoked and adds 6026; otherwise
                    // 4004 is added with the status detail.
                    boolean revoked = attrStatus.getError() != null;
                    attrStopped |= revoked;
                    ocspEvents.add(new ValidationEvent(2017));
                    ocspEvent = new ValidationEvent(revoked ? 6026 : 4004, attrStatus.getDetail());
                    ocspEvents.add(ocspEvent);
                    ocspRequested = true;
                  }

                  Util.append(ocspEvents, attrOcspEvents);
                  // attrStopped is never reset, so one failing link clears trust for every later
                  // link and attribute certificate.
                  trustOK &= !attrStopped;
                } // loop certs
              }
            }

//  put a general error if no OCSP is done for any of the events!
            if (!ocspRequested) {
              attrOcspEvents.add(new ValidationEvent(2016));
              ocspEvent = new ValidationEvent(5006);
              attrOcspEvents.add(ocspEvent);
            }
            Util.insert(attrOcspEvents, events, ocspEventsIndex);
          } // end att certs
        }

// OCSP response checking for all certificates of the signer's chain
        int ocspEventsIndex = events.size();
        Vector signerOcspEvents = new Vector();
        boolean ocspRequested = false;
        boolean stopped = false;

        if (null != keyLookup || null != attrLookup) {

          // The chain comes from verifySigner and is the one the validator built.
          CertPathEntry[] certPath = signerCheck.getChain();
          if (certPath == null) {
            Logger.warn("No CA cert is known for the certificate -> no OCSP request possible");
          } else {

            for (int j = 0; j < certPath.length - 1; j++) {
              byte[] issuerKey = null;
              CertPathEntry cert = certPath[j];
              X509Cert intermediate = (X509Cert) certPath[j + 1];
              byte[] sn = cert.getKeyId();

              if (null != keyLookup) {
                issuerKey = keyLookup.findIssuerKey(sn);
              }
              if (null == issuerKey && null != sigSource) {
                issuerKey = sigSource.findIssuerKey(sn);
              }
              AttrCertStatus attrStatus = null;
              if (null != attrLookup) {
                attrStatus = attrLookup.get(sn);
              }

              Vector ocspEvents = new Vector();
              if (null != issuerKey) {
// actual request for OCSP
                ocspEvents.add(new ValidationEvent(j == 0 ? 2005 : 2020));
                OcspChecker checker = vc.getOcspChecker(conn);
                OcspResult chainOcspState = new OcspResult(issuerKey);
                if (j == 0) {
                  ocspState = chainOcspState;
                  ocspRequested = true;
                }
                chainOcspState.setDate(signingTime);
                chainOcspState.setEvents(ocspEvents);

                byte[] ocsp = null;

// perform OCSP request
                try {
                  checker.validateResponse(
                      cert, intermediate, chainOcspState.getRequestType(), chainOcspState,
                      vc.getCertValidator(certsMaxAge, conn), ocsp, ocspStrict);

                  ocspEvent = ocspEvents.size() > 1 ? (ValidationEvent) ocspEvents.get(1) : null;
                  if (chainOcspState.isUnknown()) {
                    ocspEvent = new ValidationEvent(5005);
                  }

                } catch (Exception e) {
                  if (e instanceof AuthException && ((AuthException) e).getCode() == 308) {
                    Logger.warn("Certificate is not valid: " + e.getMessage());
                    stopped = true;
                  } else {
                    Logger.warn("The OCSP response cannot be evaluated: " + e.getMessage());
                    Logger.exception(e);
                    // Only code 308 or a set ocspFailsCert stops trust; other errors are logged
                    // and the check goes on.
                    stopped |= ocspFailsCert;
                  }
                  ocspEvent = ocspEvents.size() > 0 ? (ValidationEvent) ocspEvents.lastElement() : null;
                }

                Vector ocspMsgs = chainOcspState.getEvents();
                if (null != ocspMsgs) {
                  msgs.addAll(ocspMsgs);
                }

              } else if (null != attrStatus) {
                // An external error stops trust and yields 6026; a status without error yields
                // 4004.
                stopped |= attrStatus.getError() != null;
                ocspEvents.add(new ValidationEvent(2007));
                ocspEvent = new ValidationEvent(attrStatus.getError() != null ? 6026 : 4004, attrStatus.getDetail());
                ocspEvents.add(ocspEvent);
                if (j == 0) {
                  ocspRequested = true;
                }
              }

              Util.append(ocspEvents, signerOcspEvents);
              // stopped is sticky, so trust stays cleared for the rest of the chain and decides
              // result 7 below.
              trustOK &= !stopped;
            } // loop certs
          }
        }

//  put a general error if no OCSP is done for the signer's certificate
        if (!ocspRequested) {
          signerOcspEvents.add(new ValidationEvent(2005));
          ocspEvent = new ValidationEvent(5006);
          signerOcspEvents.add(ocspEvent);
        }

        Util.insert(signerOcspEvents, events, ocspEventsIndex);

// add signer certificate information events
        Vector sigpreEvents = new Vector();
        sigpreEvents.add(new ValidationEvent(2004));
        sigpreEvents.add(new ValidationEvent(1000,
            signer.getSubject().getDisplayName(false)));
        if (signer.isExpired()) {
          sigpreEvents.add(new ValidationEvent(5007));
        }

        String val = signer.getSubject().getOrganization();
        if (null != val) {
          sigpreEvents.add(new ValidationEvent(1016, val));
        }

        val = signer.getSubject().getCountry();
        if (null != val) {
          sigpreEvents.add(new ValidationEvent(1017, val));
        }

        val = signer.getSerialNumberString();
        if (null != val) {
          sigpreEvents.add(new ValidationEvent(1012, val));
        }

        val = signer.getPolicy();
        if (null != val) {
          sigpreEvents.add(new ValidationEvent(1018, val));
        }

        // A missing signing usage is only reported here; it already kept trustOK false.
        if (!signerCheck.hasSigningUsage()) {
          Logger.error("Certificate of the signer does not have the required key usage bits for signature creation.");
          sigpreEvents.add(new ValidationEvent(6031));
        }

        // The trust level selects a message id, for example level 1 gives 10100001. It also
        // overwrites setCertValid, true for levels 1 or below; this happens after the signer
        // check, so it only affects the untrusted event and chainInvalid.
        if (trustOK && null != signerCheck.getTrustLevel()) {
//  nice to know how it was trusted
          int trustLevel = signerCheck.getTrustLevel();
          int messageId = 10100000 + trustLevel;
          String info = Messages.get(messageId);
          sigpreEvents.add(new ValidationEvent(1002, info));
          setCertValid = new Boolean(trustLevel <= 1);
        }
        // A false status, from the caller or from a trust level above 1, adds event 1010 and, with
        // checkPolicy, marks the chain invalid.
        if (null != setCertValid && !setCertValid.booleanValue()) {
//  not trusted
          sigpreEvents.add(new ValidationEvent(1010));
          if (checkPolicy) {
            chainInvalid = true;
          }
        }

        boolean failure = false;
//  append the signed attribute events
        if (null != sigSource) {
          String[] attributes = sigSource.getAttributes(signerIndex);
          if (null != attributes) {
            // An empty attribute array yields 5008; a null array adds nothing.
            if (attributes.length < 1) {
              sigpreEvents.add(new ValidationEvent(5008));
            }

            for (int i = 0; i < attributes.length; i++) {
              sigpreEvents.add(new ValidationEvent(5003, attributes[i]));
            }
          }
          Util.insert(sigpreEvents, events, 0);

          if (null != contentChanged) {
            failure = contentChanged;
          }

          // The branches are tried in order. Examples: valid with a stopped status gives 7 even
          // when trusted; valid and trusted gives 1; valid, untrusted and no chain required gives
          // 3; invalid with changed content gives -4, checked before a wrong algorithm gives 10;
          // otherwise 2.
          boolean validState = valid == null ? false : valid.booleanValue();
          if (validState && (stopped || attrStopped)) {
            ret = 7;
          } else if (validState && trustOK) {
            ret = 1;   // complete trusted success
          } else if (validState && !reqChain) {
            ret = 3;  // valid but no trust at certificates
          } else if (failure) {
            ret = -4;   // the signed document has been changed
          } else if (wrongAlgorithm) {
            ret = 10;
          } else {
            ret = 2;  // generally not valid
          }

        } else {
          // Without a source the signer came from external certificates or a content time stamp.
          Util.insert(sigpreEvents, events, 0);
          boolean validState = valid == null ? false : valid.booleanValue();
          if (null != contentTimeStamp) {

            // With a caller content time stamp the result depends only on the valid state, and
            // trust is ignored.
            ret = validState ? 13 : 14;

          } else {

            // When neither condition holds, the result stays -1.
            if (validState && trustOK) {
              ret = 4;
            } else if (validState && !reqChain) {
              ret = 5;
            }
          }
        }
      } else {
//  no certificate present
        if (evidenceValid) {
          ret = 11;
        } else {
          ret = 12;
        }
      }
    } catch (Exception e) {
      // On any exception, events collected so far are still assembled; -8 carries the failure
      // text, an ErrorCodeException supplies its own code, and anything else gives -2.
      Logger.exception(e);
      if (e instanceof VerifyFailure) {
        failureText = ((VerifyFailure) e).getFailureText();
        ret = -8;
      } else if (e instanceof ErrorCodeException) {
        ret = ((ErrorCodeException) e).getCode();
      } else {
        ret = -2;
      }
    }

    if (null != events) {
      if (null != eviEvents) // add result of any Evidence Record (verify)
      {
        // The evidence block is appended after the signer events, separated by event 14.
        events.add(new ValidationEvent(14));
        Util.append(eviEvents, events);
      }

      // Insertions at index 0 end up in reverse, so the final order starts 3000, 2006, main
      // status, then the CMS, PDF and OCSP headline blocks, then preEvents and the signer events.
      Util.insert(preEvents, events, 0);

      // ocspEvent holds the last value assigned, so the signer chain's result, or its 5006
      // fallback, replaces one from an attribute certificate.
      if (null != ocspEvent) {
//  "add certificate validation incomplete event"
        events.insertElementAt(new ValidationEvent(14), 0);
        events.insertElementAt(ocspEvent, 0);
        events.insertElementAt(new ValidationEvent(14), 0);
      }

      if (null != contentEvent) {
//  PDF
        events.insertElementAt(new ValidationEvent(14), 0);
        events.insertElementAt(contentEvent, 0);
        events.insertElementAt(new ValidationEvent(14), 0);
      }

      if (null != cmsEvent) {
//  PKCS#7
        events.insertElementAt(new ValidationEvent(14), 0);
        events.insertElementAt(cmsEvent, 0);
        events.insertElementAt(new ValidationEvent(14), 0);
      }

      events.insertElementAt(new ValidationEvent(2006), 0);
      // Results without a case, such as 2, 3, -4, -2, -1 or an exception code, keep 6017.
      int mainstatus = 6017;
      switch (ret) {
        case -8:
          mainstatus = 6027;
          break;
        case 1:
          mainstatus = 4001;
          break;
        case 4:
          mainstatus = 4003;
          break;
        case 5:
          mainstatus = 6022;
          break;
        case 7:
          mainstatus = 6025;
          break;
        case 10:
          mainstatus = 6027;
          break;
        case 11:
          mainstatus = 4007;
          break;
        case 12:
          mainstatus = 6038;
          break;
        case 13:
          mainstatus = 4008;
          break;
        case 14:
          mainstatus = 6041;
          break;
        default:
          break;
      }

      // A certificate marked untrusted under checkPolicy overrides the result-based status.
      if (chainInvalid) {
        mainstatus = 6030;
      }

      // An invalid signer check takes precedence over both earlier choices.
      if (null != signerCheck && signerCheck.isInvalid()) {
        mainstatus = 6032;
      }

      events.insertElementAt(new ValidationEvent(mainstatus), 1);  // behind the overview event

// archive time stamps v3 if present
      for (Iterator it = archiveTimeStamps.iterator(); it.hasNext();) {
        Vector v = (Vector) it.next();

        events.addAll(v);

      }

// content time stamps 
      for (Iterator it = contentTimeStamps.iterator(); it.hasNext();) {
        Vector v = (Vector) it.next();
        events.addAll(v);
      }

// add doc time stamps if present
      for (Iterator it = docTimeStamps.iterator(); it.hasNext();) {
        Vector v = (Vector) it.next();
        events.addAll(v);
      }

      // Event 14 and 1009 close the list, and 3000 becomes the very first event.
      events.add(new ValidationEvent(14));
      events.add(new ValidationEvent(1009));
      events.insertElementAt(new ValidationEvent(3000), 0);
    }

    // The trust level is passed only when a signer check ran; without a signer it is null.
    VerifyResult result = new VerifyResult(
        ret, msgs, details, events, ocspState,
        signerCheck == null ? null : signerCheck.getTrustLevel(), failureText);

    return result;
  }

  /**
   * Overload with a null setCertValid, so the chain validator gets no external certificate status.
   */
  private static SignerCheck verifySigner(X509Cert signer, SignatureSource sigSource, VerifyContext verifyctx, boolean checkRevocation, boolean checkCrl, boolean checkPolicy, boolean checkSignature, Date signingTime, Long maxCertCache, Vector<String> msgs, Vector<Object> details, Vector<ValidationEvent> events, Connection conn)
      throws AuthException, ParseException {
    return verifySigner(signer, sigSource, verifyctx, checkRevocation, checkCrl, checkPolicy,
        null, checkSignature, signingTime, maxCertCache, msgs, details, events, conn);
  }

  /**
   * Checks key usage, builds and validates the chain with the validator that holds the source's
   * certificates, then looks up a stored status along the chain; all output goes into the given
   * lists.
   */
  private static SignerCheck verifySigner(X509Cert signer, SignatureSource sigSource, VerifyContext verifyctx, boolean checkRevocation, boolean checkCrl, boolean checkPolicy,
                                          Boolean setCertValid, boolean checkSignature, Date signingTime, Long maxCertCache, Vector<String> msgVect, Vector<Object> detVect, Vector<ValidationEvent> events, Connection conn)
      throws AuthException, ParseException {

    if (null != events) {
      // Event 2002 opens the certificate block; events may be null, in which case it is skipped.
      events.add(new ValidationEvent(2002));
    }

// key usage
    boolean keyUsageOK = true;
    // Without a key usage extension both flags keep their defaults: usage OK and forSigning equal
    // to checkSignature.
    boolean forSigning = checkSignature;
    Extension[] keyUsageExts = signer.getExtensions(new ObjectId(ObjectId.KEY_USAGE));
    if (keyUsageExts != null) {
      // More than one key usage extension fails the usage check, and forSigning is left unchanged.
      if (1 != keyUsageExts.length) {
        Logger.error("Certificate of the signer contains several keyUsage extensions.");
        keyUsageOK = false;

      } else {
        KeyUsage keyUsage = (KeyUsage) keyUsageExts[0];

        // Either bit is enough for the usage check, but certSign clears forSigning; for example
        // both bits set give usage OK and forSigning false.
        keyUsageOK = keyUsage.hasDigitalSignature() || keyUsage.hasCertSign();
        forSigning &= !keyUsage.hasCertSign();
      }
    }

// all validations to be done by the certificate validator
    Vector validatedCerts = new Vector();

    CertValidator validator = verifyctx.getCertValidator(maxCertCache, conn);

    if (null == validator) {
      // The exception leaves validate and reaches its outer catch.
      throw new AuthException("cert chain validator is null");
    }

    if (null != sigSource) {
      // The source's certificates, including external ones added in validate, are made available
      // for building the chain.
      validator.setCertificates(sigSource.getCertificates());
    }

    // The validator fills validatedCerts with the path it built and returns the trust value that
    // SignerCheck reports as validity.
    int trust = validator.validateChain(
        signer, signingTime, msgVect, detVect, validatedCerts, events,
        checkRevocation, checkCrl, checkPolicy, setCertValid);

    CertPathEntry[] validatedCertArray = (CertPathEntry[]) validatedCerts.toArray(
        new CertPathEntry[validatedCerts.size()]);

    boolean revoked = false;
    boolean isOutdatedStatus = false;

// CertStatus
    Integer certStatus = null;

    // The loop walks every path entry except the last and stops at the first stored status;
    // revoked and outdated are taken from that status. A test certificate skips the lookup and
    // gets the TEST status.
    if (!signer.isTestCert()) {
//  run through the received certificates until a status is found (test certificates are not looked up)
      for (int i = 0; i < validatedCertArray.length - 1; i++) {
        CertPathEntry cert = validatedCertArray[i];
        IssuerKey issuerKey = new IssuerKey(cert.getIssuerKey(), null);
        certStatus = validator.getStore().lookup(issuerKey);
        if (null != certStatus) {
          revoked = CertStore.isRevoked(certStatus.intValue());
          isOutdatedStatus = CertStore.isOutdated(certStatus.intValue());
          break;
        }
      }
    } else {
      Logger.warn("Signature certificate seems to be a Medisign TEST certificate.");
      certStatus = new Integer(CertStore.TEST);
    }
    // The validated path is passed on so that validate can run OCSP checks along the same chain.
    return new SignerCheck(
        keyUsageOK, forSigning,
        trust, revoked, isOutdatedStatus,
        validatedCertArray,
        certStatus);
  }
}
