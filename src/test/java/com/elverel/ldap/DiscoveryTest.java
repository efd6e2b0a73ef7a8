/*
 * Tests finding directory servers when no hostname is set: the openldap type resolving servers
 * from DNS SRV records, Active Directory site discovery by CLDAP ping or subnet search, the SRV
 * ordering of LdapConnectionIterable, and hostname ranking. Most tests edit TestDomain settings
 * and build a service through the shared helper. The SRV tests build records locally with srv, and
 * only one starts an in-memory server.
 */
package com.elverel.ldap;

import static com.elverel.ldap.OpenLdapJobsTest.code;
import static com.elverel.ldap.OpenLdapJobsTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;
import com.tableau.core.config.PropertiesAppConfig;

import java.util.List;
import java.util.Properties;

import javax.naming.directory.BasicAttribute;

import org.junit.jupiter.api.Test;

/**
 * Finding the directory servers with no hostname set: DNS SRV records, Active Directory sites and
 * hostname ranking, on the test domain.
 */
class DiscoveryTest {
    /**
     * Removing the hostname forces discovery; the strategy names pass through unchecked, so bad
     * names can be tested.
     */
    static Properties activeDirectory(String siteStrategy, String rankingStrategy) throws Exception {
        Properties settings = TestDomain.settings();
        settings.remove("wgserver.domain.ldap.hostname");
        settings.setProperty("wgserver.domain.ldap.site_discovery_strategy", siteStrategy);
        settings.setProperty("wgserver.domain.ldap.hostname_ranking_strategy", rankingStrategy);
        return settings;
    }

    /** The manager that the factory builds for these settings, after one connection. */
    static ADLdapConnectionManager connected(Properties settings) {
        // The service and the manager are separate. The service call shows that the settings
        // connect end to end. The returned manager has opened and closed its own connection, so
        // its discovered state can be inspected.
        assertEquals("alice", service(settings).findUser("alice").getUsername());
        ADLdapConnectionManager manager = new ADLdapConnectionManager(new PropertiesAppConfig(settings), new InitialContextFactory());
        manager.getLdapConnection("corp.example.test").closeContext();
        return manager;
    }

    @Test
    void openLdapTypeFindsServersBySrvRecords() throws Exception {
        Properties settings = TestDomain.settings();
        settings.remove("wgserver.domain.ldap.hostname");
        // Under the openldap type the base DN, base filter and attribute names are given
        // explicitly; the loop sets keys such as wgserver.domain.ldap.user.email to mail.
        settings.setProperty("wgserver.domain.directoryservice.type", "openldap");
        settings.setProperty("wgserver.domain.ldap.user.baseDn", "CN=Users,DC=corp,DC=example,DC=test");
        settings.setProperty("wgserver.domain.ldap.user.baseFilter", "objectClass=user");
        settings.setProperty("wgserver.domain.ldap.user.username", "sAMAccountName");
        for (String key : new String[] {"guid=objectGUID", "user.objectsid=objectSid", "user.displayname=displayName",
                                        "user.email=mail", "user.thumbnail=thumbnailPhoto", "user.jpegphoto=jpegPhoto"}) {
            settings.setProperty("wgserver.domain.ldap." + key.split("=")[0], key.split("=")[1]);
        }
        assertEquals("alice", service(settings).findUser("alice").getUsername());

        // With the port set to 1, no discovered server accepts a bind, and this is reported as
        // DYNAMIC_BIND_FAILED.
        settings.setProperty("wgserver.domain.port", "1");
        assertEquals(LdapErrorCode.DYNAMIC_BIND_FAILED, code(() -> service(settings).findUser("alice")));

        // Back on port 389, a wrong service password surfaces as LDAP_INVALID_CREDENTIALS.
        settings.setProperty("wgserver.domain.port", "389");
        settings.setProperty("wgserver.domain.password", "wrong");
        assertEquals(LdapErrorCode.LDAP_INVALID_CREDENTIALS, code(() -> service(settings).findUser("alice")));
    }

    @Test
    void siteFoundByCldapPingGivesTheSiteControllers() throws Exception {
        // The CLDAP strategy is also called directly with one controller, and the site coordinate
        // it returns names that controller.
        assertTrue(connected(activeDirectory("cldap", "srv")).m_preferredServers.get().size() > 0);
        SiteCoordinate site = new ActiveDirectoryCldapPingSiteDiscoveryStrategy(389, java.util.Map.of(),
            java.time.Duration.ofSeconds(2), java.time.Duration.ofSeconds(5))
            .getSiteCoordinateForDomain("corp.example.test", List.of("dc1.corp.example.test"));
        assertEquals(SiteCoordinate.of("Default-First-Site-Name", "corp.example.test", "dc1.corp.example.test"), site);
    }

    @Test
    void siteFoundBySubnetSearchGivesTheSiteControllers() throws Exception {
        // The first subnet looked up is the IPv6 link's, fe80::/64, in Site-Six: only its record has weight 50.
        assertEquals("0 50 389 dc1.corp.example.test.",
                     connected(activeDirectory("subnet", "isreachable")).m_preferredServers.get().get());
    }

    @Test
    void withoutASitePlainSrvDiscoveryStillConnects() throws Exception {
        Properties settings = activeDirectory("cldap", "srv");
        // With UDP port 1 and a one-second timeout, no site is found and no preferred servers are
        // kept, yet the connection still succeeds.
        settings.setProperty("wgserver.domain.ldap.domain_custom_udp_ports", "corp.example.test:1");
        settings.setProperty("wgserver.domain.ldap.cldap_ping.strategy_timeout_in_seconds", "1");
        assertTrue(connected(settings).m_preferredServers.isEmpty());
    }

    @Test
    void customPortPerDomainAndUnknownStrategies() throws Exception {
        Properties settings = activeDirectory("cldap", "srv");
        // A per-domain custom port takes the place of the discovered ports, so port 1 makes the
        // bind fail.
        settings.setProperty("wgserver.domain.ldap.domain_custom_ports", "corp.example.test:1");
        assertEquals(LdapErrorCode.DYNAMIC_BIND_FAILED, code(() -> service(settings).findUser("alice")));

        // Unknown site or ranking strategy names fail when the service is built.
        assertThrows(IllegalArgumentException.class, () -> service(activeDirectory("bogus", "srv")));
        assertThrows(IllegalArgumentException.class, () -> service(activeDirectory("cldap", "bogus")));
    }

    static LdapConnectionIterable srv(String... records) {
        // Builds an SRV attribute from literal "priority weight port host" records, so ordering is
        // tested without DNS.
        BasicAttribute attribute = new BasicAttribute("srv");
        for (String record : records) {
            attribute.add(record);
        }
        return new LdapConnectionIterable(attribute);
    }

    @Test
    void srvRecordsInPriorityOrderWithWeightedChoice() {
        List<String> order = new java.util.ArrayList<>();
        // The priority 0 records come before priority 10, and the trailing dot of a host is
        // dropped. Order within a priority is random, so only the set of the first two is checked.
        srv("10 0 389 late.example.", "0 5 389 a.example", "0 5 636 b.example").forEach(c -> order.add(c.getServerName()));
        assertEquals("late.example", order.get(2));
        assertEquals(java.util.Set.of("a.example", "b.example"), new java.util.HashSet<>(order.subList(0, 2)));

        int heavyFirst = 0;
        // With weights 1 and 99, heavy should lead about 198 times in 200. Requiring more than 150
        // allows for chance, while an unweighted choice, averaging 100, would fail.
        for (int i = 0; i < 200; i++) {
            if (srv("0 1 389 light.example", "0 99 389 heavy.example").iterator().next().getServerName().equals("heavy.example")) {
                heavyFirst++;
            }
        }
        assertTrue(heavyFirst > 150, "heavy first " + heavyFirst + " of 200");

        // A record with too few fields or a non-numeric weight throws LdapSearchException, and the
        // first is checked for LDAP_OPERATIONS_ERROR.
        LdapSearchException malformed = assertThrows(LdapSearchException.class, () -> srv("0 0 389").iterator());
        assertEquals(LdapErrorCode.LDAP_OPERATIONS_ERROR, malformed.getErrorCode());
        assertThrows(LdapSearchException.class, () -> srv("0 x 389 a.example").iterator());
    }

    @Test
    void eachSrvRecordKeepsItsOwnPortWhenNoneIsSet() throws Exception {
        com.unboundid.ldap.listener.InMemoryDirectoryServer server = OpenLdapDirectory.start();
        try {
            Properties settings = OpenLdapDirectory.settings(server);
            // With no port setting, each record's own port is used. The priority 0 record on port
            // 1 fails and the priority 1 record on the real port connects, so the call returns
            // true.
            settings.remove("wgserver.domain.port");
            LdapConnectionFactory factory = new LdapConnectionFactory(new PropertiesAppConfig(settings));
            TabLdapConnector connector = (TabLdapConnector) factory.createConnector(false, "cn=Directory Manager", "password", false, null);
            assertTrue(factory.connectToDirectoryService(srv("0 0 1 localhost", "1 0 " + server.getListenPort() + " localhost"),
                                                         connector, "example.com", 0));
            connector.closeContext();
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    void srvRankingOrdersByPriorityThenWeightAndLimits() {
        // By priority and then weight, b.example (weight 50) precedes a.example (weight 10), and
        // the limit of two leaves out c.example.
        assertEquals(List.of("b.example", "a.example"), new ActiveDirectorySrvRecordHostnameRankingStrategy(2)
            .rankHostnames(srv("0 10 389 a.example", "0 50 389 b.example", "1 100 389 c.example")));
    }
}
