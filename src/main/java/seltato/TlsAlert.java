package seltato;

import java.io.IOException;

/**
 * Validate and generate TLS ALERT messages.
 * Alert message is 2-byte array:
 * 1-byte: Level 1:Warning
 *             otherwise fatal
 * 2-byte:     alert description, see below
 */
abstract class TlsAlert {
    /**
     * Returns the description byte for warnings and close notify. Every other level, including
     * unknown ones, throws.
     */
    public static int parse(byte[] msg) throws TlsException {
    	byte	lvl = 0, ad = 0;
		boolean valid = false;
		if (null != msg)
		  if (msg.length == 2) {
			lvl = msg[0];
			ad  = msg[1];
			valid = true;
		  }
		// Null and any length other than 2 are rejected alike.
		if (!valid) throw new TlsException("TLS Alert msg must have len 2");
    	String msgError = null;
    	switch(ad) {
    	  case 49: 				msgError = "access denied"; break;
		  case 42:			msgError = "bad certificate"; break;
		  case 20: 			msgError = "bad record mac"; break;
		  case 45:		msgError = "certificate expired"; break;
		  case 44:		msgError = "certificate revoked"; break;
		  case 46:		msgError = "certificate unknown"; break;
		  // Close notify returns before the level is checked, so it never throws, even at fatal
		  // level.
		  case 0: 				return ad; // close notify
		  case 50:				msgError = "decode error"; break;
		  case 30: 		msgError = "decompression failure"; break;
		  case 51: 			msgError = "decrypt error"; break;
		  case 21:			msgError = "decryption failed"; break;
		  case 60:		msgError = "export restriction"; break;
		  case 40:			msgError = "handshake failure"; break;
		  case 47:			msgError = "illegal parameter"; break;
   	      case 71:		msgError = "insufficient security"; break;
		  case 80:			msgError = "internal error"; break;
		  case 41:		msgError = "client has no certificate (SSL)"; break;
		  case 100:			msgError = "no renegotiation"; break;
		  case 70:			msgError = "protocol version"; break;
		  case 22:			msgError = "record overflow"; break;
		  case 10:		msgError = "unexpected message"; break;
		  case 48:				msgError = "unknown ca"; break;
		  case 43:	msgError = "unsupported certificate"; break;
		  case 110:		msgError = "unsupported extension"; break;
		  case 90:			msgError = "user canceled"; break;
    	  default:			  msgError = "unknown alert: "+ ad;
    	}
		// Treat warnings as messages, errors as exception.
		if (lvl == 1) {
			// Only level 1 counts as a warning.
			Logger.log("TLS warning: "+msgError, 10);
			return ad;
		} else throw new TlsException("TLS fatal alert: "+msgError);
    }

	/**
	 * Construct a 2-byte ALERT message
	 * @param ad		alert description
	 * @param lvl		level, 1:warning, 2:fatal
	 * @return
	 * @throws IOException
	 * @throws TlsException
	 */
	public static byte[] create(int ad, int lvl) throws IOException, TlsException {
		// No range check is done: values are cut to their low byte, e.g. 256 -> 0. The order
		// (level, description) matches parse.
		return new byte[] { (byte) lvl, (byte) ad };
	}
 }
