/*
 * SSL socket factory that delegates every call to a factory from a TLS SSLContext whose trust
 * managers come from a composite trust manager over CertManager's default trusted key store.
 * JNDI's LDAP provider looks up a socket factory named by class in its environment through its
 * static getDefault method, so each such lookup builds a fresh context. StartTLS negotiation uses
 * the same factory directly.
 */
package com.elverel.ldap;

import com.tableau.certificates.CertManager;
import com.tableau.certificates.CompositeX509TrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SocketFactory which makes use of Tableau's {@link CompositeX509TrustManager} to trust the system
 * cacerts.
 */
public class SystemTrustSSLSocketFactory extends SSLSocketFactory {

    /**
     * Set once by the constructor; every overridden method forwards to it.
     */
    private SSLSocketFactory m_sslFactory;

    /**
     * Returns a new instance on every call rather than a shared one, so each call builds its own
     * SSLContext.
     */
    public static SSLSocketFactory getDefault() {
        return new SystemTrustSSLSocketFactory();
    }

    public SystemTrustSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = CompositeX509TrustManager
                    .getTrustManagers(CertManager.getDefaultTrustedKeyStore());
            // No key managers are passed, and a null SecureRandom lets the platform choose its
            // default source of randomness.
            sslContext.init(null, trustManagers, null /* use default SecureRandom */);
            m_sslFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Checked failures from context creation or key store loading are turned into an
            // unchecked exception, because getDefault and the constructor declare no checked
            // exceptions.
            throw new IllegalStateException("Failed to initialize SSL Context", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return m_sslFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return m_sslFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return m_sslFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return m_sslFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return m_sslFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        return m_sslFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return m_sslFactory.createSocket(address, port, localAddress, localPort);
    }
}
