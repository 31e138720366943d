package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Handles wrapping/unwrapping of APDUs with Secure Messaging.
 */
public class SecureMessaging {
	/**
	 * Fixed IV used in 3DES mode for both command encryption and response decryption, in place of
	 * the encrypted SSC.
	 */
	private static final byte[] zeros = {0,0,0,0,0,0,0,0};

	// Keys, mode and send sequence counter are set by the constructor.

	private boolean aesMode;			// false:3des-cbc, true:aes-cbc
	private CipherKey encKey;
	private CipherKey decKey;
	private CipherKey macKey;
	private MacParams macParams;
	/**
	 * Incremented once per wrap and once per unwrap, so a command and its response use consecutive
	 * values; both ends must advance in the same order.
	 */
	private BigInteger sendCounter;


    /**
     * Create new SM data.
     * @param aesMode true for AES, false for 3DES
     * @param encKey key for command encryption and IV generation
     * @param decKey key for response decryption
     * @param macKey MAC key
     * @param macParams parameters of the AES MAC
     * @param sendCounter initial send sequence counter
     */
    public SecureMessaging(boolean aesMode, CipherKey encKey, CipherKey decKey, CipherKey macKey, MacParams macParams, BigInteger sendCounter) {
    	this.aesMode = aesMode;
		this.encKey = encKey;
		this.decKey = decKey;
		this.macKey = macKey;
		this.macParams = macParams;
		this.sendCounter = sendCounter;
    }

    
    /**
     * Wrap an APDU into SM.
     * @param apdu
     * ------------- Specification of a standard APDU ---------------
     * | CLA | INS | P1 | P2 | LC - length of the command data       |
     * | = n Bytes of data                                           |
     * | LE - maximum length of the expected response data           |
     * |-------------------------------------------------------------|
     * | LC is 1 byte, or 3 bytes (leading zero) if extended.        |
     * | A trailing LE is read as 1 or 2 bytes.                      |
     * ---------------------------------------------------------------
     * 
     * --------------------- Coding of DO'87' ---------------------
     * | '87' | '82' | 2 length bytes | '01' | Cryptogram          |
     * |---------------------------------------------------------- |
     *
     * --------------------- Coding of DO'81' ---------------------
     * | '81' | '82' | 2 length bytes | plain data                 |
     * |---------------------------------------------------------- |
     *
     * --------------- Coding of an encoded SM-APDU --------------
     * | CLA' | INS | P1 | P2 | Lc (3 bytes)                      |
     * | DO'87' or DO'81' (if body in original APDU)              |
     * | DO'97' (if LE in original APDU) | DO'8E'                  |
     * | Le (2 zero bytes)                                         |
     * |---------------------------------------------------------- |
     * 
     * --------------------- DO'97' for SM------------------------
     * | '97' | '02' | Length of expected Response data (Le)      |
     * |---------------------------------------------------------- |
     * 
     * --------------------- DO'8E' for SM ------------------------
     * | '8E' | '08' | Cryptographic checksum (8 bytes)           |
     * |---------------------------------------------------------- |
     * 
     * @param encrypt If this is true, the data in the APDU will be encrypted.
     * @throws AuthException
     */
    public byte[] wrap(byte[] apdu, boolean encrypt) throws AuthException {
        /* First the original APDU is parsed:
         * Offset  | length  | description
         * --------|---------|---------------
         * 0       | 1 Byte  | CLA
         * 1       | 1 Byte  | INS
         * 2       | 1 Byte  | P1
         * 3       | 1 Byte  | P2
         * 4       | 1 or 3 Bytes | LC (if at least 6 bytes)
         * ...     | LC Bytes | body
         * ...     | 1-2 Bytes | LE
         */

    	sendCounter = sendCounter.add(BigInteger.ONE);
    	byte[] ssc, iv;

    	// SSC and IV for encryption
    	try {
    		// Bring the counter to the cipher's block length.
    		ssc = ByteUtil.fitLength(sendCounter.toByteArray(), encKey.blockSize());
    	} catch (IOException e) {
    		Logger.logException(e);
    		throw new AuthException("SMgen SSC wrong len: "+e);
    	}

    	// New CLA
    	int cla = apdu[0] & 0xff;
    	// Any SM bit already set is rejected; the OR below would otherwise leave such a CLA
    	// unchanged and wrap an already wrapped APDU. Example: CLA 0x00 becomes 0x0C.
    	if ((cla & 0x0c) > 0) throw new AuthException("Org APDU has SM class "+cla);
    	cla = cla | 0x0c;

    	// Check if body is present
    	int pos = 4;    		// Points after body or header.
    	int bodySize = -1;
    	byte[] body = null;
    	// Any APDU of six bytes or more is read as carrying a body, and apdu must hold all Lc
    	// bytes. Example: 00 A4 04 00 02 3F 00 gives bodySize 2 and pos 7.
    	if (apdu.length >=  6) {
	    	bodySize = apdu[4] & 0x0ff;	// Small LC or 0
	    	pos++;		// Pointer to end of body
	    	if (bodySize == 0) {	// Extended LC used
	    		// An Lc byte of zero marks the extended form: 00 01 00 gives 256 body bytes
	    		// starting at offset 7.
	    		bodySize = ((apdu[5] & 0x0ff) << 8) | (apdu[6] & 0x0ff);
	    		pos += 2;
	    	}
	    	body = new byte[bodySize];
	    	System.arraycopy(apdu, pos, body, 0, bodySize);
	    	pos += bodySize;
    	}

    	// Is an LE used at the end?
    	// At this point, pos -> end of body, if present.
    	// Read LE as unsigned.
    	int le = -1;
    	// Two or more bytes left give a 2-byte Le, exactly one gives a short Le. Le 0 still counts
    	// as present (le >= 0) and produces DO'97'.
    	if (pos < (apdu.length - 1)) {
    		le = ((apdu[pos] & 0x0ff) << 8) | (apdu[pos+1] & 0x0ff);
    	} else if (pos < apdu.length) {
    		le = apdu[pos] & 0x0ff;
    	}

    	// The DO'87'/DO'81' lengths and the SM Lc below are written in 2 bytes; this cap leaves
    	// room for padding and the added data objects.
    	if (bodySize > 0xff00) throw new AuthException("Org LC too big in secure messaging: "+bodySize);

    	// If body is present create DO'87' or DO'81'.
    	if (body != null) {
    		if (encrypt) {
		    	ByteArrayOutputStream e = new ByteArrayOutputStream();
		    	OutputStream os;
		    	// In AES mode the IV is the SSC encrypted with encKey. Unwrap derives its IV the
		    	// same way.
		    	iv = aesMode ? encKey.encrypt(ssc) : zeros;
		    	try {
		    		os = new EncryptingOutputStream(e, encKey, iv, false, true);
			    	os.write(body);
			    	os.close();
		    	} catch (Exception ex) {
		    		Logger.logException(ex);
		    		throw new AuthException("SM encrypt failed: "+ex);
		    	}
		    	// DO'87': tag, 2-byte length, padding indicator, cryptogram.
		    	byte[] result =e.toByteArray();
		    	int l = result.length;
		    	body = new byte[l+5];
		    	body[0] = (byte) 0x87;
		    	body[1] = (byte) 0x82;
		    	// The length counts the padding-indicator byte plus the cryptogram, e.g. 16
		    	// cryptogram bytes -> 00 11.
		    	body[2] = (byte) (((l+1) >> 8) & 0xff);
		    	body[3] = (byte) ((l+1) & 0xff);
		    	body[4] = (byte) 1; // Padding indicator
		    	System.arraycopy(result, 0, body, 5, l);
    		} else {
    			// WRITE DO'81' body with the plain data.
    			byte[] do81 = new byte[4+bodySize];
    			do81[0] = (byte) 0x81;
    			do81[1] = (byte) 0x82;
    			do81[2] = (byte) ((bodySize >> 8) & 0xff);
    			do81[3] = (byte) (bodySize & 0xff);
    			System.arraycopy(body, 0, do81, 4, bodySize);
    			body = do81;
    		}
    	}

		// Fixed to true: DO'97' always carries a 2-byte Le, and the SM-APDU always uses a 3-byte
		// Lc and a 2-byte Le.
		boolean extendedS = true;

    	// Now build DO'97'
    	// Only set-up if an LE present
		byte[] do97 = null;
    	if (le >= 0) {
        	do97 = (extendedS) ? new byte[4] : new byte[3];
 		    do97[0] = (byte) 0x97;
    		if (extendedS) {
	 		    do97[1] = (byte) 0x02;
	 		    // Example: Le 256 -> 97 02 01 00; Le 0 -> 97 02 00 00.
	 		    do97[2] = (byte) (le >> 8);
	 		    do97[3] = (byte) (le & 0xff);
    		} else {
	 		    do97[1] = (byte) 0x01;
	 		    do97[2] = (byte) (le & 0xff);
    		}
    	}

    	int macLen = 8;		// MAC length
    	MacCalculator ma = null;
    	try {
    		// The AES MAC takes the SSC at construction. The 3DES MAC gets it as its first input
    		// instead.
    		ma = aesMode ? new AesMac(macParams, macKey, ssc, true) : new DesMac(macKey);
    	} catch (CryptoException e) {
    		Logger.logException(e);
    		throw new AuthException("SM-MAC init failed: "+e);
    	}

    	// Now build DO'8E and write calculated MAC into it.
		// Data for MAC is padded header (CLA | INS | P1 | P2) | body | do97
    	if (!aesMode) ma.update(ssc);  // The 3DES MAC starts with the SSC.
		
    	// The MAC covers the CLA as sent, with the SM bits set, not the original CLA.
    	ma.updateByte(cla);
		ma.updateRange(apdu, 1, 3);
		// The header is padded to its own block before the data objects are added, so header and
		// DOs never share a block.
		ma.padBlock();		// Pad the header block
		if (null != body) ma.update(body);
		if (null != do97) ma.update(do97);

		// Calc and wrap into data object '8E'
		// The result goes into DO'8E' with length byte 08.
		byte[] mac = ma.finish(macLen);		// Finishes MAC functions
		byte do8e[] = new byte[macLen+2];	// Contains DO'8E'
		do8e[0] = (byte) 0x8e;
		do8e[1] = (byte) macLen;
		System.arraycopy(mac, 0, do8e, 2, macLen);

		// Set up raw SM APDU (includes trailing zero Le)
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(cla);
		buf.write(apdu, 1, 3);
		// Example: a 16-byte cryptogram gives 21 (DO'87') + 4 (DO'97') + 10 (DO'8E') = 35, so Lc
		// is 00 00 23.
		int smLen = do8e.length;					// DO'8E'
		if (null != body) smLen += body.length;		// DO'87' or DO'81'
		if (null != do97) smLen += do97.length;		// DO'97'
		byte[] smLc = null;							// Lc of the SM-APDU.
		if (extendedS) {
			smLc = new byte[3];
			smLc[0] = (byte) 0;
			smLc[1] = (byte) ((smLen >> 8) & 0xff);
			smLc[2] = (byte) (smLen & 0xff);
		} else {
			smLc = new byte[1];
			smLc[0] = (byte) (smLen & 0xff);
		}
		try {
			// Header (4)
			buf.write(smLc);			// lc with 1 or 3 bytes
			if (null != body) buf.write(body);	// Optional body.
			if (null != do97) buf.write(do97);
			buf.write(do8e);			// mandatory

			// Add trailing Le
			buf.write(0);
			// Le 00 00 in extended form requests the maximum response length.
			if (extendedS) buf.write(0);
		} catch (IOException e1) {
			throw new AuthException("IOEx in SM-APDU: "+e1);
		}
		return buf.toByteArray();
    }

    /**
     * Unwrap an SM response, verify its MAC and decrypt its data.
     * @param response SM response including SW1/SW2
     * @return response data followed by SW1/SW2
     * @throws AuthException
     */
	public byte[] unwrap(byte[] response) throws AuthException {
		/*
		 * | DO'87' or DO'81' | DO'99' | DO'8e'      | SW1 | SW2
		 * | data             | status | mac checksum |
		 *
		 * MAC always includes the data object, tag '99' and SW1/SW2
		 * as received, but excludes DO'8E'.
		 */

		// Update SSC
		sendCounter = sendCounter.add(BigInteger.ONE);
    	byte[] ssc = null, data = null, do87 = null;
    	byte[] do8e = null;
    	byte[] result = null;

    	try {
    		// Bring the counter to the cipher's block length.
    		ssc = ByteUtil.fitLength(sendCounter.toByteArray(), encKey.blockSize());
    	} catch (IOException e) {
    		Logger.logException(e);
    		throw new AuthException("SM SSC wrong len: "+e);
    	}

    	// MAC SECTION
    	// DO'81', DO'87' and DO'99' are optional.
		// DO'8e' must be there and contain a valid MAC.
		MacCalculator ma = null;
		try {
			ma = aesMode ? new AesMac(macParams, macKey, ssc, true) : new DesMac(macKey);
		} catch (CryptoException e) {
			Logger.logException(e);
			throw new AuthException("SM-MAC response init failed: "+e);
		}
		if (!aesMode) ma.update(ssc);

		// The counter has already advanced, so a rejected response still uses up a counter value.
		if (null == response || response.length < 2)
			throw new AuthException("SM response too short");

		// Parse all DOs
		int pos = 0;		// Points to the next DO.
		// Every data object must end at or before this offset; the last two bytes are always
		// treated as SW1/SW2.
		int end = response.length - 2;	// Start of SW1/SW2.

		// Read last 2 byte SSW
		int ssw1 = response[response.length - 2] & 0xff;
		int ssw2 = response[response.length - 1] & 0xff;

		// The whole response in hex is only used in error messages.
		String status = Hex.encode(response);
		while (pos < (response.length - 2)) {
			int start = pos;
			// Each object needs at least a tag byte and a first length byte.
			if (end - pos < 2)
				throw new AuthException("Truncated SM data object in "+status);
			int tag = response[pos++] & 0x0ff;
			int len = response[pos++] & 0x0ff;
			int lengthBytes = 0;			// Byte length field
			int read;

			// Calculate length. Either short form or long form.
			if ((0x80 & len) == 0) {
				// Single byte length
				read = len;
			} else {
				read = 0;
				// Long form: 0x81 or 0x82 gives the count of length bytes that follow, e.g. 82 01
				// 00 -> 256.
				lengthBytes = len & 0x7f;		// Number of bytes for length.
				if (lengthBytes > end - pos)
					throw new AuthException("Truncated SM length field in "+status);
				for (int i=0; i < lengthBytes; i++) {
					// This stops the shift from overflowing an int with long length fields.
					if (read > (Integer.MAX_VALUE >> 8))
						throw new AuthException("SM data object length too big in "+status);
					read = (read << 8) | (response[pos+i] & 0xff);
				}
			}
			// The value has to fit before the status bytes, after the length bytes.
			if (read > end - pos - lengthBytes)
				throw new AuthException("SM data object exceeds response in "+status);
			byte[] value = new byte[read];
			System.arraycopy(response, pos + lengthBytes, value, 0, read);
			pos = pos + lengthBytes + read;

			switch (tag) {
			case 0x81:
				// Unencrypted RAPDU without
				// status word and leading object id/tag/len.
				data = value;
				// The MAC input is the complete object as received (tag, length and value), in the
				// order the objects appear.
				ma.updateRange(response, start, pos - start);
				break;
			case 0x87:
				// Encrypted RAPDU without status word and
				// leading object id/tag/len.
				// Remove the leading padding indicator.
				// MAC includes tag and len.
				ma.updateRange(response, start, pos - start);
				// Checked after the MAC update, so an empty DO'87' still fails before the MAC
				// comparison.
				if (read < 1)
					throw new AuthException("Empty SM DO'87' in "+status);
				do87 = new byte[read-1];
				System.arraycopy(value, 1, do87, 0, read-1);
				break;
			case 0x8e:
				// Cryptographic checksum, compared
				// after all DOs are parsed.
				do8e = value;
				break;
			case 0x99:
				// Validate status word
				// Currently no need to keep 99.
				if (read < 2)
					throw new AuthException("Short SM DO'99' in "+status);
				// DO'99' must repeat the trailing status word byte for byte.
				if ((ssw1 != (value[0] & 0xff)) || (ssw2 != (value[1] & 0xff))) {
					throw new AuthException("SM status "+Hex.encode(value)+" != status "+status);}
				ma.updateRange(response, start, pos - start);
				break;
			default:
				// Any other tag, including '97', rejects the whole response.
				throw new AuthException("Unknown SM tag "+tag+" in "+status);
			}
		}	// End while loop

		// Parsed all elements, calculate our MAC
		byte[] macData = ma.finish(8);
		if (null == do8e)
			throw new AuthException("Card did not send SM checksum in "+status);
		// Compare internal and external mac
		if (!ByteUtil.areEqual(do8e, macData)) {
			throw new AuthException("Wrong SM checksum from card.");}

		// Now decrypt the data section
		if (null != do87) {
			// The IV is derived with encKey even though decKey does the decryption. It goes into
			// the stream ahead of the cryptogram.
			byte[] iv = aesMode ? encKey.encrypt(ssc) : zeros;
			ByteArrayOutputStream e = new ByteArrayOutputStream();
			OutputStream os = new DecryptingOutputStream(e, decKey, false, true);
			byte[] plain = null;
			try {
				os.write(iv);					// IV
				os.write(do87);					// encrypted RAPDU
				os.close();
				plain = e.toByteArray();
			} catch (IOException ex) {
				Logger.logException(ex);
				throw new AuthException("SM decrypt failed: "+ex);
			}
			// Decrypted data replaces any value taken from DO'81'.
			data = plain;
		}
		if (null != data) {
			// Add SSW
			result = new byte[data.length + 2];
			System.arraycopy(data, 0, result, 0, data.length);
		} else {
			// Add SSW
			result = new byte[2];
		}
		// The returned status word is always the trailer of the response. With no data object,
		// only these two bytes are returned.
		result[result.length - 2] = (byte) ssw1;
		result[result.length - 1] = (byte) ssw2;
		return result;
	}
}
