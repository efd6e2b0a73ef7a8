package com.elverel.ldap;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.Properties;

/**
 * The test domain that src/test/scripts/testdomain.sh brings up, and the example's activedirectory
 * settings for it. Tests that need it are skipped outside that script.
 */
final class TestDomain {
    static final String DIR = System.getenv("TESTDOMAIN_DIR");
    static final String PASSWORD = System.getenv("TESTDOMAIN_PASSWORD");

    static Properties settings() throws Exception {
        assumeTrue(DIR != null, "the test domain is not running");
        return OpenLdapDirectory.load("examples/activedirectory.properties");
    }
}
