/*
 * Checks which domains a user search may name under the manual, dynamic and noop accept-list
 * strategies. Each check builds a service from edited settings and looks only for
 * DOMAIN_NOT_ACCEPT_LISTED. Any other outcome, including the user not existing, counts as
 * accepted.
 */
package com.elverel.ldap;

import static com.elverel.ldap.OpenLdapJobsTest.code;
import static com.elverel.ldap.OpenLdapJobsTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.ldap.acceptlist.ILdapAcceptListStrategy;
import com.tableau.core.config.PropertiesAppConfig;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The domain accept list, on the test domain.
 */
class AcceptListTest {
    /**
     * A service is built per call, so each check reads the settings as they stand at that point.
     * The backslash form names the domain the search goes to.
     */
    static LdapErrorCode searchIn(Properties settings, String domain) {
        return code(() -> service(settings).findUser(domain + "\\someone"));
    }

    @Test
    void manualAcceptsTheDefaultAndListedDomains() throws Exception {
        Properties settings = TestDomain.settings();
        assertEquals(LdapErrorCode.DOMAIN_NOT_ACCEPT_LISTED, searchIn(settings, "other.example.test"));

        // The spaces, mixed case and empty entries here still let other.example.test through, as
        // the next assertion shows.
        settings.setProperty("wgserver.domain.accept_list", " Other.Example.TEST , ,");
        // The older whitelist key is read as well and adds its domain.
        settings.setProperty("wgserver.domain.whitelist", "legacy.example.test");
        assertNotEquals(LdapErrorCode.DOMAIN_NOT_ACCEPT_LISTED, searchIn(settings, "other.example.test"));
        // The manual strategy accepts the default domain and both listed domains despite stray
        // spaces and case, but refuses a domain it was not given.
        ILdapAcceptListStrategy manual = ILdapAcceptListStrategy.build("manual", new PropertiesAppConfig(settings), null);
        assertTrue(manual.isAcceptListed(" CORP.example.test"));
        assertTrue(manual.isAcceptListed("LEGACY.example.test "));
        assertFalse(manual.isAcceptListed("trusted.example.test"));
    }

    @Test
    void dynamicAlsoAcceptsTheDomainsThatTrustThisOne() throws Exception {
        Properties settings = TestDomain.settings();
        // The strategy name still matches with a trailing space and a capital letter.
        settings.setProperty("wgserver.domain.accept_list_strategy_name", "Dynamic ");
        settings.setProperty("wgserver.domain.accept_list", "listed.example.test");
        // Trusted.example.test passes without being listed because the dynamic strategy also
        // accepts domains that trust this one. A listed domain still passes, and an unrelated one
        // is refused.
        assertNotEquals(LdapErrorCode.DOMAIN_NOT_ACCEPT_LISTED, searchIn(settings, "Trusted.example.test"));
        assertNotEquals(LdapErrorCode.DOMAIN_NOT_ACCEPT_LISTED, searchIn(settings, "listed.example.test"));
        assertEquals(LdapErrorCode.DOMAIN_NOT_ACCEPT_LISTED, searchIn(settings, "other.example.test"));
    }

    @Test
    void legacyStrategyNameFirstAndUnknownNamesRefused() throws Exception {
        Properties settings = TestDomain.settings();
        settings.setProperty("wgserver.domain.whitelist_strategy_name", "noop");
        assertNotEquals(LdapErrorCode.DOMAIN_NOT_ACCEPT_LISTED, searchIn(settings, "other.example.test"));

        // An unknown strategy name fails when the service is built, before any search runs.
        settings.setProperty("wgserver.domain.whitelist_strategy_name", "bogus");
        assertThrows(IllegalArgumentException.class, () -> service(settings));
    }
}
