// Stand-in for the host program's trust manager, which is outside code: trust managers that trust
// the given store.
package com.tableau.certificates;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class CompositeX509TrustManager {
    public static TrustManager[] getTrustManagers(KeyStore keyStore) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        return factory.getTrustManagers();
    }
}
