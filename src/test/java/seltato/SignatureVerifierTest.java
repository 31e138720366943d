/*
 * Builds CMS, PKCS#7, XML and PDF signatures, time stamps, archive time stamps, evidence records,
 * OCSP responses and attribute certificates with Bouncy Castle, the XML signature API and PDFBox.
 * Then it runs SignatureVerifier.validate on them and asserts the return code and the codes of the
 * ValidationEvents reported. The @BeforeClass method fills the static PKI, time stamp authority,
 * signer key, certificate and VerifyContext; every helper and test reads them, so it must run
 * first. sign is the common CMS builder, and check fixes most validate arguments to null, false or
 * 0.
 */
package seltato;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.cms.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStampGenerator;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecordGenerator;
import org.bouncycastle.util.CollectionStore;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.OcspResponder;
import stubs.TestPki;
import stubs.TimeStampAuthority;

/** SignatureVerifier on signatures, time stamps and evidence records made here. */
public class SignatureVerifierTest {

	static TestPki pki;
	static TimeStampAuthority tsa;
	static KeyPair key;
	static X509Certificate signerCert;
	static VerifyContext vc;
	static final byte[] DOC = "Kaufvertrag".getBytes();

	@BeforeClass
	public static void pki() throws Exception {
		pki = new TestPki();
		tsa = new TimeStampAuthority(pki);
		key = TestPki.keyPair("RSA");
		signerCert = pki.issue("CN=Signer,O=Examplesoft,C=DE", key.getPublic(), null, null, false);
		// The CertStore holds only the test CA, so chains must end there; cmsResultCodes builds a
		// context on another TestPki's CA for comparison.
		vc = new VerifyContext(new CertStore(List.of(new X509Cert(pki.ca.getEncoded()))), new Settings(new PropertySource(), null), false, false);
	}

	interface Extra {
		void add(CMSSignedDataGenerator g) throws Exception;
	}

	/**
	 * attach chooses encapsulated or detached content. A non-null signedAttr replaces the default
	 * signed attribute generator with one seeded by that attribute, which still adds the usual
	 * content-type, digest and signing-time attributes. extra may add more store data before
	 * generate.
	 */
	static CMSSignedData sign(byte[] content, boolean attach, String alg, Attribute signedAttr, Extra extra) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		JcaSimpleSignerInfoGeneratorBuilder b = new JcaSimpleSignerInfoGeneratorBuilder();
		if (signedAttr != null)
			b.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signedAttr)));
		g.addSignerInfoGenerator(b.build(alg, key.getPrivate(), signerCert));
		g.addCertificates(new JcaCertStore(List.of(signerCert)));
		if (extra != null)
			extra.add(g);
		return g.generate(new CMSProcessableByteArray(content), attach);
	}

	static byte[] signed(byte[] content) throws Exception {
		return sign(content, true, "SHA256withRSA", null, null).getEncoded();
	}

	/**
	 * Puts data, content, docTs, er, lookup and reqChain into fixed places of the 24-argument
	 * validate.
	 */
	static VerifyResult check(VerifyContext ctx, byte[] data, byte[] content, byte[] docTs, byte[][] er, IssuerLookup lookup, boolean reqChain) {
		return SignatureVerifier.validate(ctx, data, null, null, content, null, null, docTs, null, er, 0, lookup, false, false, 0, null, null,
				reqChain, null, false, false, false, null, null);
	}

	static VerifyResult check(byte[] data) {
		return check(vc, data, null, null, null, null, true);
	}

	/**
	 * Codes in report order; tests check prefixes, suffixes or membership of this list.
	 */
	static List<Integer> codes(VerifyResult r) {
		List<Integer> out = new ArrayList<>();
		for (Object e : r.getEvents())
			out.add(((ValidationEvent) e).getCode());
		return out;
	}

	static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	@Test
	public void validAttachedCmsWithTrustedChain() throws Exception {
		VerifyResult r = check(signed(DOC));
		assertEquals(1, r.getReturnCode());
		List<Integer> codes = codes(r);
		// Only the first three and last two codes are fixed in position; the rest are checked for
		// presence.
		assertEquals(List.of(3000, 2006, 4001), codes.subList(0, 3));
		assertEquals(List.of(14, 1009), codes.subList(codes.size() - 2, codes.size()));
		assertTrue(codes.contains(2002) && codes.contains(5006));
	}

	@Test
	public void cmsResultCodes() throws Exception {
		TestPki other = new TestPki();
		VerifyContext foreign = new VerifyContext(new CertStore(List.of(new X509Cert(other.ca.getEncoded()))), null, false, false);
		// With a root the signer does not chain to and reqChain false, the result is 3, not 1.
		assertEquals(3, check(foreign, signed(DOC), null, null, null, null, false).getReturnCode());
		// Attached content plus a differing separate content gives -4 with event 6021.
		VerifyResult changed = check(vc, signed(DOC), "Kaufvertrag!".getBytes(), null, null, null, true);
		assertEquals(-4, changed.getReturnCode());
		assertTrue(codes(changed).contains(6021));
		CMSSignedData cms = sign(DOC, true, "SHA256withRSA", null, null);
		byte[] broken = cms.getEncoded(), value = cms.getSignerInfos().getSigners().iterator().next().getSignature();
		// ISO-8859-1 maps each byte to one char, so indexOf on the two strings gives the byte
		// offset of the signature value in the encoding; flipping a bit 10 bytes into it gives 2.
		broken[new String(broken, StandardCharsets.ISO_8859_1).indexOf(new String(value, StandardCharsets.ISO_8859_1)) + 10] ^= 1;
		assertEquals(2, check(broken).getReturnCode());
		// SHA-1 with RSA gives 10, with 6027 as the third event.
		VerifyResult sha1 = check(sign(DOC, true, "SHA1withRSA", null, null).getEncoded());
		assertEquals(10, sha1.getReturnCode());
		assertEquals(6027, (int) codes(sha1).get(2));
	}

	@Test
	public void detachedCmsAgainstContentDigestAndDigestValue() throws Exception {
		byte[] sig = sign(DOC, false, "SHA256withRSA", null, null).getEncoded();
		assertEquals(1, check(vc, sig, DOC, null, null, null, true).getReturnCode());
		// The detached signature is checked through a DocumentDigest of DOC in the sixth argument
		// place.
		assertEquals(1, SignatureVerifier.validate(vc, sig, null, null, null, new DocumentDigest(DOC, null), null, null, null, null, 0, null,
				false, false, 0, null, null, true, null, false, false, false, null, null).getReturnCode());
		// The 28-argument overload takes the SHA-256 digest of DOC in its seventh place instead of
		// the content.
		assertEquals(1, SignatureVerifier.validate(vc, sig, null, null, null, null, sha256(DOC), null, null, null, null, 0, null, false, false,
				null, 0, null, null, true, null, false, null, false, false, false, false, null, null).getReturnCode());
		assertEquals(2, check(vc, sig, "anders".getBytes(), null, null, null, true).getReturnCode());
	}

	@Test
	public void pkcs7AndXmlSignatures() throws Exception {
		// The PEM armour wraps MIME Base64, which breaks lines every 76 characters, and is
		// accepted like the raw DER.
		String pem = "-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(signed(DOC)) + "\n-----END PKCS7-----\n";
		assertEquals(1, check(pem.getBytes()).getReturnCode());
		// An armoured body that is no CMS structure is reported with event 5011.
		assertTrue(codes(check("-----BEGIN PKCS7-----\nAAAA\n-----END PKCS7-----".getBytes())).contains(5011));
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		org.w3c.dom.Document d = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream("<doc><a>Kaufvertrag</a></doc>".getBytes()));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// URI "" with the enveloped transform covers the whole document except the Signature
		// element, which DOMSignContext appends to the root.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		fac.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(signerCert))))).sign(new DOMSignContext(key.getPrivate(), d.getDocumentElement()));
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(xml));
		assertEquals(1, check(xml.toByteArray()).getReturnCode());
		// Changing the signed text breaks the reference digest, so the result is 2.
		byte[] changed = xml.toString(StandardCharsets.UTF_8).replace("Kaufvertrag", "Mietvertrag").getBytes(StandardCharsets.UTF_8);
		assertEquals(2, check(changed).getReturnCode());
	}

	interface Contents {
		byte[] of(byte[] signedBytes) throws Exception;
	}

	/** The PDF with one more signature dictionary; p > 0 sets DocMDP with that level. */
	static byte[] addSignature(byte[] pdf, COSName subFilter, int p, Contents contents) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			PDSignature s = new PDSignature();
			s.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			s.setSubFilter(subFilter);
			s.setName("Max Muster");
			s.setReason("Vertrag");
			s.setLocation("Berlin");
			s.setSignDate(Calendar.getInstance());
			// DocMDP goes through a /Reference array holding TransformMethod DocMDP and
			// TransformParams with /P set to p.
			if (p > 0) {
				COSDictionary params = new COSDictionary(), ref = new COSDictionary();
				params.setInt(COSName.P, p);
				ref.setItem(COSName.getPDFName("TransformMethod"), COSName.DOCMDP);
				ref.setItem(COSName.getPDFName("TransformParams"), params);
				COSArray refs = new COSArray();
				refs.add(ref);
				s.getCOSObject().setItem(COSName.getPDFName("Reference"), refs);
			}
			// PDFBox hands over the signed byte ranges of the saved file, and the returned bytes
			// fill /Contents; checked exceptions are wrapped because this callback may only throw
			// IOException.
			doc.addSignature(s, in -> {
				try {
					return contents.of(in.readAllBytes());
				} catch (Exception e) {
					throw new java.io.IOException(e);
				}
			});
			// The signature is appended as a new revision after the loaded bytes.
			doc.saveIncremental(out);
		}
		return out.toByteArray();
	}

	/** A signed PDF; p > 0 sets DocMDP with that level, update appends an incremental update. */
	static byte[] pdf(int p, boolean update) throws Exception {
		// A blank one-page PDF is saved first, so the signature arrives as an incremental update
		// on top of it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(out);
		}
		byte[] signedPdf = addSignature(out.toByteArray(), PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED, p,
				in -> sign(in, false, "SHA256withRSA", null, null).getEncoded());
		if (!update)
			return signedPdf;
		out.reset();
		try (PDDocument doc = Loader.loadPDF(signedPdf)) {
			doc.getDocumentInformation().setTitle("geändert");
			// PDFBox's incremental save writes only objects flagged for update, so the info
			// dictionary and catalog are both flagged to carry the title change into the new
			// revision.
			doc.getDocumentInformation().getCOSObject().setNeedToBeUpdated(true);
			doc.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
			doc.saveIncremental(out);
		}
		return out.toByteArray();
	}

	@Test
	public void pdfSignatureEventsAndDocMdp() throws Exception {
		VerifyResult r = check(pdf(0, false));
		assertEquals(1, r.getReturnCode());
		List<Integer> codes = codes(r);
		assertTrue(codes.containsAll(List.of(1024, 1020, 1022, 1028)));
		assertFalse(codes.contains(6050) || codes.contains(5009));
		// DocMDP level 1 followed by a change gives 6050, level 2 gives 5009; unchanged without
		// DocMDP, neither appears.
		assertTrue(codes(check(pdf(1, true))).contains(6050));
		assertTrue(codes(check(pdf(2, true))).contains(5009));
		// The second dictionary with subfilter ETSI.RFC3161 holds a time stamp over the SHA-256 of
		// the signed ranges.
		byte[] stamped = addSignature(pdf(0, false), COSName.getPDFName("ETSI.RFC3161"), 0, in -> tsa.stamp(sha256(in)));
		VerifyResult ts = check(stamped);
		assertEquals(1, ts.getReturnCode());
		assertTrue(codes(ts).containsAll(List.of(2001, 4002)));
		// Changes the first "612" in the file bytes to "613"; the test expects 2 with event 6020.
		VerifyResult changed = check(new String(stamped, StandardCharsets.ISO_8859_1).replaceFirst("612", "613").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(2, changed.getReturnCode());
		assertTrue(codes(changed).contains(6020));
		KeyPair key2 = TestPki.keyPair("RSA");
		X509Certificate cert2 = pki.issue("CN=Second Signer,O=Examplesoft,C=DE", key2.getPublic(), null, null, false);
		// A second detached signature by another certificate from the same CA over an already
		// signed PDF; validate gets 1 where check passes 0.
		byte[] twice = addSignature(pdf(0, false), PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED, 0, in -> {
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key2.getPrivate(), cert2));
			g.addCertificates(new JcaCertStore(List.of(cert2)));
			return g.generate(new CMSProcessableByteArray(in), false).getEncoded();
		});
		assertEquals(1, SignatureVerifier.validate(vc, twice, null, null, null, null, null, null, null, null, 0, null, false, false, 1, null, null,
				true, null, false, false, false, null, null).getReturnCode());
	}

	static Attribute attribute(ASN1ObjectIdentifier type, byte[] token) {
		// Wraps a time stamp token's ContentInfo as a single-valued attribute of the given type.
		return new Attribute(type, new DERSet(ContentInfo.getInstance(token)));
	}

	@Test
	public void contentAndDocumentTimeStamps() throws Exception {
		ASN1ObjectIdentifier cts = PKCSObjectIdentifiers.id_aa_ets_contentTimestamp;
		// A content time stamp over DOC's digest as a signed attribute gives 1 with 2019 and 4008;
		// one over other data gives 2 with 6041.
		VerifyResult good = check(sign(DOC, true, "SHA256withRSA", attribute(cts, tsa.stamp(sha256(DOC))), null).getEncoded());
		assertEquals(1, good.getReturnCode());
		assertTrue(codes(good).containsAll(List.of(2019, 4008)));
		VerifyResult bad = check(sign(DOC, true, "SHA256withRSA", attribute(cts, tsa.stamp(sha256("x".getBytes()))), null).getEncoded());
		assertEquals(2, bad.getReturnCode());
		assertTrue(codes(bad).contains(6041));
		byte[] sig = signed(DOC);
		// A separate document time stamp must cover the SHA-256 of the whole signature bytes; one
		// over DOC gives 2 and 6020.
		assertTrue(codes(check(vc, sig, null, tsa.stamp(sha256(sig)), null, null, true)).containsAll(List.of(2001, 4002)));
		VerifyResult badDoc = check(vc, sig, null, tsa.stamp(sha256(DOC)), null, null, true);
		assertEquals(2, badDoc.getReturnCode());
		assertTrue(codes(badDoc).contains(6020));
	}

	/** A CAdES signature with an archive time stamp v3 over the input EN 319 122-1 gives; broken: over other data. */
	static byte[] archived(boolean broken) throws Exception {
		CMSSignedData cms = sign(DOC, true, "SHA256withRSA", null, null);
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		SignedData sd = SignedData.getInstance(cms.toASN1Structure().getContent());
		// The hash index is the SHA-256 of each certificate's encoding in SignedData order, then
		// empty sequences for revocation and unsigned-attribute hashes.
		ASN1EncodableVector certHashes = new ASN1EncodableVector();
		for (ASN1Encodable c : sd.getCertificates())
			certHashes.add(new DEROctetString(sha256(c.toASN1Primitive().getEncoded())));
		DERSequence index = new DERSequence(new ASN1Encodable[] { new DERSequence(certHashes), new DERSequence(), new DERSequence() });
		SignerInfo info = si.toASN1Structure();
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// The archive input starts with the encoded eContentType OID and the hash of the
		// encapsulated content, here DOC.
		in.write(CMSObjectIdentifiers.data.getEncoded());
		in.write(sha256(DOC));
		// Next come the SignerInfo fields in order, with the signed attributes re-tagged implicit
		// [0] as they are encoded inside SignerInfo, and the index last.
		for (ASN1Encodable fld : new ASN1Encodable[] { info.getVersion(), info.getSID(), info.getDigestAlgorithm(),
				new DERTaggedObject(false, 0, info.getAuthenticatedAttributes()), info.getDigestEncryptionAlgorithm(), info.getEncryptedDigest() })
			in.write(fld.toASN1Primitive().getEncoded());
		in.write(index.getEncoded());
		// broken stamps only DOC's digest, so the token's imprint no longer matches the archive
		// input.
		CMSSignedData token = new CMSSignedData(tsa.stamp(sha256(broken ? DOC : in.toByteArray())));
		SignerInformation tsi = token.getSignerInfos().getSigners().iterator().next();
		// The index goes into the token's unsigned attributes, outside its own signature. The
		// token then becomes the signer's unsigned ATS_V3 attribute.
		tsi = SignerInformation.replaceUnsignedAttributes(tsi, new AttributeTable(new Attribute(CmsSignatureSource.ATS_HASH_INDEX_V3, new DERSet(index))));
		token = CMSSignedData.replaceSigners(token, new SignerInformationStore(tsi));
		si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(attribute(CmsSignatureSource.ATS_V3, token.getEncoded())));
		return CMSSignedData.replaceSigners(cms, new SignerInformationStore(si)).getEncoded();
	}

	@Test
	public void archiveTimeStampV3() throws Exception {
		// Good gives 1 with 2018 and 4010; broken gives 2 with 6045.
		VerifyResult good = check(vc, archived(false), DOC, null, null, null, true);
		assertEquals(1, good.getReturnCode());
		assertTrue(codes(good).containsAll(List.of(2018, 4010)));
		VerifyResult bad = check(vc, archived(true), DOC, null, null, null, true);
		assertEquals(2, bad.getReturnCode());
		assertTrue(codes(bad).contains(6045));
	}

	static byte[] evidenceRecord(byte[] data) throws Exception {
		// One SHA-256 data object goes into an ERS archive time stamp whose request asks for
		// certificates; the TSA's response completes it, and the record wraps it.
		ERSArchiveTimeStampGenerator g = new ERSArchiveTimeStampGenerator(
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)));
		g.addData(new ERSByteData(data));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		request.setCertReq(true);
		return new ERSEvidenceRecordGenerator(new JcaDigestCalculatorProviderBuilder().build())
				.generate(g.generateArchiveTimeStamp(tsa.respond(g.generateTimeStampRequest(request), new Date()))).getEncoded();
	}

	@Test
	public void evidenceRecords() throws Exception {
		byte[] sig = signed(DOC);
		// A record over the signature bytes gives 1 with 2008 and 4005; one over DOC while the
		// signature is given yields 6028.
		VerifyResult valid = check(vc, sig, null, null, new byte[][] { evidenceRecord(sig) }, null, true);
		assertEquals(1, valid.getReturnCode());
		assertTrue(codes(valid).containsAll(List.of(2008, 4005)));
		assertTrue(codes(check(vc, sig, null, null, new byte[][] { evidenceRecord(DOC) }, null, true)).contains(6028));
		// With no signature, only content and record, a record over that content gives 11 and one
		// over other bytes gives 12.
		assertEquals(11, check(vc, null, DOC, null, new byte[][] { evidenceRecord(DOC) }, null, true).getReturnCode());
		assertEquals(12, check(vc, null, DOC, null, new byte[][] { evidenceRecord(sig) }, null, true).getReturnCode());
	}

	static byte[] ocsp(CertificateStatus status) throws Exception {
		// Names the signer certificate by SHA-1 hashes of the CA's name and key plus the serial,
		// as an OCSP CertID requires.
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(pki.ca), signerCert.getSerialNumber());
		return OcspResponder.build(id, status, new Date(), null, new org.bouncycastle.asn1.x509.Extension[0],
				new org.bouncycastle.asn1.x509.Extension[0], pki.responderKey.getPrivate(), pki.responder, pki.ca);
	}

	@Test
	public void embeddedOcspAndAttributeCertificates() throws Exception {
		byte[] good = ocsp(CertificateStatus.GOOD);
		// The good response is embedded as other revocation info of type id-ri-ocsp-response.
		byte[] sig = sign(DOC, true, "SHA256withRSA", null,
				g -> g.addOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response, OCSPResponse.getInstance(good))).getEncoded();
		// The lookup returns null, so status can come only from the embedded response: 1 with 2005
		// and 4000.
		VerifyResult embedded = check(vc, sig, null, null, null, id -> null, true);
		assertEquals(1, embedded.getReturnCode());
		assertTrue(codes(embedded).containsAll(List.of(2005, 4000)));
		// Revoked a day ago with reason code 1, keyCompromise; served by the lookup for a
		// signature with no embedded data, it gives 7.
		byte[] revoked = ocsp(new RevokedStatus(new Date(System.currentTimeMillis() - 86400000L), 1));
		assertEquals(7, check(vc, signed(DOC), null, null, null, id -> revoked, true).getReturnCode());
		// Attribute certificate held by the signer, issued and signed by the CA, serial 10, valid
		// from a minute ago for a day.
		X509v2AttributeCertificateBuilder ac = new X509v2AttributeCertificateBuilder(new AttributeCertificateHolder(new JcaX509CertificateHolder(signerCert)),
				new AttributeCertificateIssuer(X500Name.getInstance(pki.ca.getSubjectX500Principal().getEncoded())), BigInteger.TEN,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L));
		ac.addAttribute(new ASN1ObjectIdentifier("1.3.36.8.3.1"), new DERUTF8String("Notar"));
		CollectionStore acs = new CollectionStore(List.of(ac.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKey.getPrivate()))));
		byte[] withAc = sign(DOC, true, "SHA256withRSA", null, g -> g.addAttributeCertificates(acs)).getEncoded();
		VerifyResult acValid = check(withAc);
		assertEquals(1, acValid.getReturnCode());
		assertTrue(codes(acValid).contains(2003));
		// The longer overload takes a status callback; reporting the attribute certificate revoked
		// gives 7 with 6026.
		VerifyResult acRevoked = SignatureVerifier.validate(vc, withAc, null, null, null, null, null, null, null, null, null, 0, null, false, false,
				id -> new AttrCertStatus("revoked", "gesperrt"), 0, null, null, true, null, false, null, false, false, false, false, null, null);
		assertEquals(7, acRevoked.getReturnCode());
		assertTrue(codes(acRevoked).contains(6026));
		// a revoked signer stays revoked when the sub CA above it is good
		KeyPair subKey = TestPki.keyPair("RSA");
		// The sub CA is issued by the test CA, and the leaf reuses the signer key pair under it.
		X509Certificate sub = cert(pki.ca, pki.caKey, "CN=Sub CA", subKey, true), leaf = cert(sub, subKey, "CN=Leaf", key, false);
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivate(), leaf));
		g.addCertificates(new JcaCertStore(List.of(leaf, sub)));
		byte[] chained = g.generate(new CMSProcessableByteArray(DOC), true).getEncoded();
		// The callback id parses as a decimal serial, and only the leaf's serial is reported
		// revoked.
		assertEquals(7, SignatureVerifier.validate(vc, chained, null, null, null, null, null, null, null, null, null, 0, null, false, false,
				id -> new AttrCertStatus(new BigInteger(id).equals(leaf.getSerialNumber()) ? "revoked" : null, "Status"), 0, null, null, true,
				null, false, null, false, false, false, false, null, null).getReturnCode());
	}

	static X509Certificate cert(X509Certificate issuer, KeyPair issuerKey, String dn, KeyPair subject, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		// A nanoTime serial keeps successive certificates apart; validity runs from a minute back
		// to a day ahead, with critical basic constraints set to ca.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()), new Date(now - 60000),
				new Date(now + 86400000L), new javax.security.auth.x500.X500Principal(dn), subject.getPublic());
		b.addExtension(org.bouncycastle.asn1.x509.Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())));
	}
}
