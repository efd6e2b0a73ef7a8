// Stand-in for the host program's certificate manager, which is outside code: it gives the
// machine's trust store.
package com.tableau.certificates;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

public class CertManager {
    /**
     * The store named by javax.net.ssl.trustStore when that is set, else the JDK's cacerts.
     */
    public static KeyStore getDefaultTrustedKeyStore() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            path = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
        }
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        return keyStore;
    }
}
