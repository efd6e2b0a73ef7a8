/*
 * Starts an in-memory LDAP directory filled with the test entries, and builds the library settings
 * that point at it. start() listens on a port the system picks. settings() then reads the example
 * openldap properties and replaces their port with the one actually bound, so start() must run
 * before settings(). load() reads any .properties file and is shared with the other test helpers.
 */
package com.elverel.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * UnboundID's in-memory directory server with the test data, and the example's openldap settings
 * pointed at it.
 */
final class OpenLdapDirectory {
    static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "password");
        // Port 0 asks the system for any free port, so parallel runs do not clash; the real port
        // is read back through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", 0));
        // A null schema turns off schema checking, so the LDIF entries load whatever object
        // classes and attributes they use.
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import.
        server.importFromLDIF(true, "src/test/resources/openldap.ldif");
        server.startListening();
        return server;
    }

    static Properties load(String path) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    static Properties settings(InMemoryDirectoryServer server) throws Exception {
        Properties properties = load("examples/openldap.properties");
        properties.setProperty("wgserver.domain.port", String.valueOf(server.getListenPort()));
        return properties;
    }
}
