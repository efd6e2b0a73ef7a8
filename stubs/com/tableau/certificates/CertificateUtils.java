// Stand-in for the host program's certificate helpers, which are outside code.
package com.tableau.certificates;

public class CertificateUtils {
    /**
     * Each byte as a backslash and two hex digits, as an LDAP filter writes a binary value (RFC 4515).
     */
    public static String getCertificateFormattedInHex(byte[] certificate) {
        StringBuilder hex = new StringBuilder(certificate.length * 3);
        for (byte b : certificate) {
            hex.append(String.format("\\%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
