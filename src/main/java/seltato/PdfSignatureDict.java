package seltato;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/** A PDF signature dictionary: its strings and names, its DocMDP level and its place in the file. */
public class PdfSignatureDict {

	private final Map<String, byte[]> values = new HashMap<>();
	private final boolean signatureOnly;
	private final int permissionLevel;

	PdfSignatureDict(PDSignature sig, int fileLength) {
		COSDictionary dict = sig.getCOSObject();
		for (COSName key : dict.keySet()) {
			COSBase v = dict.getDictionaryObject(key);
			if (v instanceof COSString)
				values.put(key.getName(), ((COSString) v).getBytes());
			else if (v instanceof COSName)
				values.put(key.getName(), ((COSName) v).getName().getBytes(Charset.forName("UTF-8")));
		}
		int[] range = sig.getByteRange();
		signatureOnly = range[2] + range[3] == fileLength;
		int p = 2;
		COSArray refs = dict.getCOSArray(COSName.getPDFName("Reference"));
		for (int i = 0; refs != null && i < refs.size(); i++) {
			COSDictionary ref = (COSDictionary) refs.getObject(i);
			if (COSName.getPDFName("DocMDP").equals(ref.getCOSName(COSName.getPDFName("TransformMethod"))))
				p = ref.getCOSDictionary(COSName.getPDFName("TransformParams")).getInt(COSName.P, 2);
		}
		permissionLevel = p;
	}

	/** True when no incremental update followed the signature. */
	public boolean isSignatureOnly() {
		return signatureOnly;
	}

	/** The DocMDP permission level /P: 1 no changes, 2 form filling and signing, 3 also annotations. */
	public int getPermissionLevel() {
		return permissionLevel;
	}

	public boolean hasKey(String key) {
		return values.containsKey(key);
	}

	/** The raw string (or name) decoded in the charset. */
	public String getString(String key, String charset) {
		return new String(values.get(key), Charset.forName(charset));
	}
}
