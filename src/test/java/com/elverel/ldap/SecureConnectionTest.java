/*
 * Runs search and logon against the external test domain over LDAPS, StartTLS and Kerberos. Each
 * test starts from TestDomain.settings(), which skips the test when the domain is not running, and
 * adds the settings for one kind of connection. Trust is switched through the javax.net.ssl system
 * properties: trustTheTestDomain points them at the domain's CA store, and trustTheTestDomain's
 * effect is undone after each test. As a result, every test first sees the JDK's default store and
 * the failure it causes. searchAndLogOn is the shared check once trust is in place.
 */
package com.elverel.ldap;

import static com.elverel.ldap.OpenLdapJobsTest.code;
import static com.elverel.ldap.OpenLdapJobsTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.LdapErrorCode;
import com.tableau.core.config.PropertiesAppConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * LDAPS, StartTLS and Kerberos binds and logons on the test domain.
 */
class SecureConnectionTest {
    @AfterEach
    void trustTheJdkStore() {
        // Clearing the properties after each test keeps one test's trust store from reaching the
        // next, whose first assertion expects the untrusted failure.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    static void trustTheTestDomain() {
        System.setProperty("javax.net.ssl.trustStore", TestDomain.DIR + "/ca.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Checks a search with the configured account, a successful logon, and a wrong password giving
     * null.
     */
    static void searchAndLogOn(Properties settings) {
        ILdapSearchService service = service(settings);
        assertEquals("alice", service.findUser("alice").getUsername());
        assertEquals("alice", service.logonUser("alice", TestDomain.PASSWORD).getUsername());
        assertNull(service.logonUser("alice", "wrong"));
    }

    @Test
    void ldapsTrustsTheMachineTrustStore() throws Exception {
        Properties settings = TestDomain.settings();
        settings.setProperty("wgserver.domain.ssl_port", "636");
        // With only the JDK store, the domain's certificate is not trusted, and LDAPS fails as
        // LDAP_CONNECT_ERROR.
        assertEquals(LdapErrorCode.LDAP_CONNECT_ERROR, code(() -> service(settings).findUser("alice")));
        trustTheTestDomain();
        searchAndLogOn(settings);
    }

    @Test
    void startTls() throws Exception {
        Properties settings = TestDomain.settings();
        settings.setProperty("wgserver.domain.ldap.starttls.enabled", "true");
        settings.remove("wgserver.domain.ldap.hostname");
        // With the hostname setting removed and the CA not trusted, StartTLS fails as
        // SSL_HANDSHAKE_EXCEPTION, not as a connect error.
        assertEquals(LdapErrorCode.SSL_HANDSHAKE_EXCEPTION, code(() -> service(settings).findUser("alice")));
        trustTheTestDomain();
        searchAndLogOn(settings);
    }

    /**
     * Switches the bind to GSSAPI with the svc account and the domain's krb5.conf; the password
     * still comes from the example settings.
     */
    static Properties kerberos() throws Exception {
        Properties settings = TestDomain.settings();
        settings.setProperty("wgserver.domain.ldap.bind", "gssapi");
        settings.setProperty("wgserver.domain.username", "svc");
        settings.setProperty("wgserver.domain.ldap.kerberos.conf", TestDomain.DIR + "/private/krb5.conf");
        return settings;
    }

    @Test
    void kerberosWithUsernameAndPassword() throws Exception {
        searchAndLogOn(kerberos());
        // Given credentials log in to Kerberos themselves, in place of the service account.
        ILdapSearchService service = service(kerberos());
        assertEquals("alice", service.findUserUsingCredentials("bob", TestDomain.PASSWORD, "alice").getUsername());
        // Under Kerberos a wrong password surfaces as LDAP_CONNECT_ERROR, not as
        // LDAP_INVALID_CREDENTIALS.
        assertEquals(LdapErrorCode.LDAP_CONNECT_ERROR, code(() -> service.findUserUsingCredentials("bob", "wrong", "alice")));
    }

    @Test
    void kerberosWithKeytabAndACustomLoginFile() throws Exception {
        Properties settings = kerberos();
        settings.remove("wgserver.domain.username");
        settings.remove("wgserver.domain.password");
        // With username and password removed, the principal and keytab are the only credentials
        // for the service account.
        settings.setProperty("wgserver.domain.ldap.principal", "svc@CORP.EXAMPLE.TEST");
        settings.setProperty("wgserver.domain.ldap.kerberos.keytab", TestDomain.DIR + "/service.keytab");
        searchAndLogOn(settings);

        Path login = Files.createTempFile("login", ".conf");
        // The file's entry is named com.elverel.ldap.GSSAPILogonUserVerifier; the username and
        // password are then restored, so the second check uses the custom login file with those
        // credentials.
        Files.writeString(login, "com.elverel.ldap.GSSAPILogonUserVerifier {\n"
                                 + "  com.sun.security.auth.module.Krb5LoginModule required refreshKrb5Config=true;\n};\n");
        settings.setProperty("wgserver.domain.ldap.kerberos.login", login.toString());
        settings.setProperty("wgserver.domain.username", "svc");
        settings.setProperty("wgserver.domain.password", TestDomain.PASSWORD);
        searchAndLogOn(settings);
    }

    @Test
    void kerberosBindRetriesOnceAfterAReconnect() throws Exception {
        Properties settings = kerberos();
        service(settings);
        ADLdapConnectionManager manager = new ADLdapConnectionManager(new PropertiesAppConfig(settings), new InitialContextFactory());
        manager.getLdapConnection("corp.example.test").closeContext();
        // The login context is private, so reflection reads it; logging it out drops the Kerberos
        // credentials, and the second getLdapConnection must still succeed.
        java.lang.reflect.Field login = GSSAPISession.class.getDeclaredField("m_loginContext");
        login.setAccessible(true);
        ((javax.security.auth.login.LoginContext) login.get(manager.m_gssapiSession)).logout();
        manager.getLdapConnection("corp.example.test").closeContext();
    }

    @Test
    void kerberosConfigurationErrors() throws Exception {
        Properties settings = kerberos();
        settings.remove("wgserver.domain.username");
        settings.setProperty("wgserver.domain.ldap.kerberos.keytab", TestDomain.DIR + "/missing.keytab");
        // A missing keytab lets the service be built, but the first search fails with
        // CONFIGURATION_ERROR.
        assertEquals(LdapErrorCode.CONFIGURATION_ERROR, code(() -> service(settings).findUser("alice")));

        // A krb5.conf path that names a directory fails while the service is built, with
        // FILE_NOT_FOUND; with no path at all the error is KERBEROS_CONFIG_MISSING.
        settings.setProperty("wgserver.domain.ldap.kerberos.conf", TestDomain.DIR);
        assertEquals(LdapErrorCode.FILE_NOT_FOUND, code(() -> service(settings)));
        settings.remove("wgserver.domain.ldap.kerberos.conf");
        assertEquals(LdapErrorCode.KERBEROS_CONFIG_MISSING, code(() -> service(settings)));
    }
}
