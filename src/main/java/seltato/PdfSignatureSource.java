package seltato;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

/**
 * The signatures of a PDF: one signer per signature dictionary, signing the bytes of its
 * ByteRange; document time stamps (SubFilter ETSI.RFC3161) are kept apart.
 */
public class PdfSignatureSource extends CmsSignatureSource {

	private final List<PdfSignatureDict> dicts = new ArrayList<>();
	private final List<String> signDates = new ArrayList<>();
	private final List<TimeStampBlob> docTimeStamps = new ArrayList<>();
	private byte[] docTimeStampContent;

	public PdfSignatureSource(byte[] pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			for (PDSignature sig : doc.getSignatureDictionaries()) {
				byte[] contents = sig.getContents(pdf), signed = sig.getSignedContent(pdf);
				if ("ETSI.RFC3161".equals(sig.getSubFilter())) {
					// the contents are padded with zeros after the token
					docTimeStamps.add(new TimeStampBlob(new ASN1InputStream(contents).readObject().getEncoded()));
					docTimeStampContent = signed;
				} else {
					// the contents are padded with zeros after the CMS structure
					add(new CMSSignedData(new CMSProcessableByteArray(signed), ContentInfo.getInstance(new ASN1InputStream(contents).readObject())),
							signed);
					dicts.add(new PdfSignatureDict(sig, pdf.length));
					signDates.add(sig.getCOSObject().getString(COSName.M));
				}
			}
		}
	}

	public PdfSignatureDict getSignatureDict(int signer) {
		return dicts.get(signer);
	}

	private String value(int signer, String key) {
		return dicts.get(signer).hasKey(key) ? dicts.get(signer).getString(key, "ISO-8859-1") : null;
	}

	public String getSignerName(int signer) {
		return value(signer, "Name");
	}

	public String getNotes(int signer) {
		return value(signer, "Reason");
	}

	public String getContactInfo(int signer) {
		return value(signer, "ContactInfo");
	}

	public String getLocation(int signer) {
		return value(signer, "Location");
	}

	/** The signed signing time, else the dictionary's /M. */
	public Date getSigningTime(int signer) throws Exception {
		Date d = super.getSigningTime(signer);
		if (d == null && signDates.get(signer) != null)
			d = org.apache.pdfbox.util.DateConverter.toCalendar(signDates.get(signer)).getTime();
		return d;
	}

	/** The zone of /M, e.g. +01'00'. */
	public String getTimeZone(int signer) {
		String m = signDates.get(signer);
		return m == null || m.length() <= 16 ? null : m.substring(16);
	}

	public TimeStampBlob[] getDocTimeStamps(int signer) {
		return docTimeStamps.isEmpty() ? null : docTimeStamps.toArray(new TimeStampBlob[0]);
	}

	public byte[] getDocDigest(int signer) {
		return docTimeStampContent;
	}
}
