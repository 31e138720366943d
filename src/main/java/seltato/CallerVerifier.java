/*
 * Checks, when constructed, that the code calling into this class is signed with the same
 * certificate as this class, throwing RuntimeException otherwise. If this class carries no
 * certificates the check is skipped.
 */
package seltato;

import java.security.cert.Certificate;

public class CallerVerifier
{
    public CallerVerifier()
    {
        Certificate[] ourCerts = this.getClass().
                getProtectionDomain().getCodeSource().
                getCertificates();
        if ( ourCerts == null )
            return; // no certificates only ok for unsigned
        // Only the first certificate of each array is compared.
        Certificate ourCert = ourCerts[0];

        RuntimeException ex = new RuntimeException();
        StackTraceElement[] elements = ex.getStackTrace();
        // the caller must be signed with the same certificate
        if ( elements.length >= 3 )
        {
            // Stack element 0 is this constructor and element 1 the code creating the verifier, so
            // element 2 is the code that called that creator; with fewer than three elements no
            // check is made.
            String callerName =
                    elements[2].getClassName();

            Class callerClass = null;
            try
            {
                callerClass = Class.forName(callerName);
            } catch ( ClassNotFoundException ex1 )
            {
                throw new RuntimeException( ex1 );
            }

            Certificate[] callerCerts;
            callerCerts =
                    callerClass.getProtectionDomain().
                    getCodeSource().getCertificates();
            if ( callerCerts == null )
                throw new RuntimeException("Caller is not certified. Calling not allowed.");
            if ( !callerCerts[0].equals(ourCert) )
                throw new RuntimeException("Caller has wrong certificate. Calling not allowed.");
        }
    }
}
