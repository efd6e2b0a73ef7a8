/*
 * Runs each openldap job through a search service built by the host's factory from the example
 * settings. One in-memory directory and one service are shared by all tests: startDirectory
 * creates them and stopDirectory shuts the directory down. Tests that need other settings take a
 * fresh copy from OpenLdapDirectory.settings and build their own service, so the shared one is
 * never reconfigured. The helpers turn results into lists that can be compared: names for returned
 * iterables, visit for visitor callbacks, and code for the error code of a thrown DomainException.
 */
package com.elverel.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapObject;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.ILdapUsersInGroupVisitor;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.ldap.acceptlist.ILdapAcceptListStrategy;
import com.tableau.core.config.IAppConfig;
import com.tableau.core.config.PropertiesAppConfig;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The jobs of the openldap directory type, through the service that the host builds from settings.
 */
class OpenLdapJobsTest {
    /**
     * Set once in startDirectory and read by every test; tests must not change the settings behind
     * s_service.
     */
    private static InMemoryDirectoryServer s_server;
    private static ILdapSearchService s_service;

    @BeforeAll
    static void startDirectory() throws Exception {
        s_server = OpenLdapDirectory.start();
        s_service = service(OpenLdapDirectory.settings(s_server));
    }

    @AfterAll
    static void stopDirectory() {
        // True also closes client connections that are still open, so services left with open
        // connections do not delay shutdown.
        s_server.shutDown(true);
    }

    static ILdapSearchService service(Properties settings) {
        // Goes through the same factory the host uses, so the settings choose the directory type;
        // an unknown type throws here, as chooseTheServiceFromSettings checks.
        return ILdapSearchServiceFactory.createILdapSearchService(new PropertiesAppConfig(settings));
    }

    static List<String> names(Iterable<? extends ILdapObject> objects) throws Exception {
        // The cast requires the returned iterable to also be AutoCloseable, and any other Iterable
        // fails with ClassCastException; try-with-resources closes it even when mapping fails
        // partway.
        try (AutoCloseable closing = (AutoCloseable) objects) {
            // Anything that is not an ILdapUser is cast to ILdapGroup, so users map to usernames
            // and groups to names.
            return StreamSupport.stream(objects.spliterator(), false)
                .map(o -> o instanceof ILdapUser ? ((ILdapUser) o).getUsername() : ((ILdapGroup) o).getName())
                .collect(Collectors.toList());
        }
    }

    /** What a visit of the group's users reports, sorted. */
    static List<String> visit(ILdapSearchService service, String group) {
        List<String> seen = new ArrayList<>();
        // traverseNestedGroup always answers true, so every nested group is descended; each
        // callback adds an entry with its own prefix, so users, groups, skipped groups and failed
        // DNs can share one list.
        service.visitUsersInGroup(group, new ILdapUsersInGroupVisitor() {
            public boolean traverseNestedGroup(ILdapGroup nested) { return true; }
            public void onUser(ILdapUser user) { seen.add(user.getUsername()); }
            public void onGroup(ILdapGroup nested) { seen.add("group " + nested.getName()); }
            public void onSkippedGroup(ILdapGroup nested) { seen.add("skipped " + nested.getName()); }
            public void onException(String dn, DomainException exc) { seen.add("failed " + dn); }
        });
        // A null comparator sorts by natural order, so the assertions do not depend on visit
        // order; for example "alice" comes before "group devs" and "skipped staff".
        seen.sort(null);
        return seen;
    }

    static LdapErrorCode code(Runnable call) {
        // assertThrows fails the test when nothing is thrown; the cast requires the error code to
        // be an LdapErrorCode.
        return (LdapErrorCode) assertThrows(DomainException.class, call::run).getErrorCode();
    }

    @Test
    void chooseTheServiceFromSettings() throws Exception {
        // The settings are changed step by step below, and each step keeps the changes made before
        // it.
        Properties settings = OpenLdapDirectory.settings(s_server);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // IAppConfig is registered before the scan, so scanned components that need the
            // configuration can be created during refresh.
            context.registerBean(IAppConfig.class, () -> new PropertiesAppConfig(settings));
            context.scan("com.elverel.ldap");
            context.refresh();
            assertEquals("alice", context.getBean(ILdapSearchService.class).findUser("alice").getUsername());
        }

        settings.setProperty("wgserver.domain.directoryservice.type", "novell");
        // An unknown directory type fails while the service is built, with CONFIGURATION_ERROR.
        assertEquals(LdapErrorCode.CONFIGURATION_ERROR, code(() -> service(settings)));

        // Without wgserver.authenticate the service is still built, but its first job throws
        // IllegalStateException.
        settings.remove("wgserver.authenticate");
        ILdapSearchService notConfigured = service(settings);
        assertThrows(IllegalStateException.class, () -> notConfigured.findUser("alice"));

        settings.setProperty("wgserver.domain.directoryservice.type", "activedirectory");
        settings.setProperty("wgserver.domain.ldap.hostname_ranking_strategy", "srv");
        settings.setProperty("wgserver.domain.ldap.site_discovery_strategy", "cldap");
        settings.setProperty("wgserver.domain.accept_list_strategy_name", "noop");
        // The Windows service is loaded by name, so this file holds no compile-time reference to
        // it; the class must still be present at run time and must extend LdapSearchService.
        Object windows = Class.forName("com.elverel.winldap.WinLdapSearchService")
            .getConstructor(IAppConfig.class).newInstance(new PropertiesAppConfig(settings));
        assertTrue(windows instanceof LdapSearchService);
    }

    @Test
    void findOneUser() {
        assertEquals("uid=alice,ou=people,dc=example,dc=com", s_service.findUser("alice").getDistinguishedName());
        assertEquals("carol", s_service.findUser("example.com\\carol").getUsername());
        // A display name finds the user as well; the domain is reported as example.com.
        assertEquals("bob", s_service.findUser("Bob Brown").getUsername());
        assertEquals("example.com", s_service.findUser("Bob Brown").getDomain());
        assertNull(s_service.findUser("nobody"));
        // Two entries match "Sam Smith", so the lookup throws rather than picking one.
        assertEquals(LdapErrorCode.NOT_UNIQUE_USER_SEARCH, code(() -> s_service.findUser("Sam Smith")));
    }

    @Test
    void findUserByCertificate() throws Exception {
        byte[] certificate = Files.readAllBytes(Paths.get("src/test/resources/alice.der"));
        assertEquals("alice", s_service.findUser("example.com", "alice", certificate).getUsername());
        // Changing the last byte makes the certificate differ from the stored one, so the lookup
        // gives null rather than throwing.
        certificate[certificate.length - 1]++;
        assertNull(s_service.findUser("example.com", "alice", certificate));
    }

    @Test
    void logonUser() {
        assertEquals("alice", s_service.logonUser("alice", "alice-pass").getUsername());
        assertNull(s_service.logonUser("alice", "wrong"));
        // An empty password must fail like a wrong one and give null.
        assertNull(s_service.logonUser("alice", ""));
        assertNull(s_service.logonUser("nobody", "alice-pass"));
    }

    @Test
    void findUserUsingCredentials() {
        String bob = "uid=bob,ou=people,dc=example,dc=com";
        // Binds as bob to look up alice; a wrong password surfaces as an error code, unlike
        // logonUser, which returns null.
        assertEquals("alice", s_service.findUserUsingCredentials(bob, "bob-pass", "alice").getUsername());
        assertEquals(LdapErrorCode.LDAP_INVALID_CREDENTIALS,
                     code(() -> s_service.findUserUsingCredentials(bob, "wrong", "alice")));
    }

    @Test
    void findAndCountUsersPagedAndSorted() throws Exception {
        // Page size 2 over five users, stored out of order.
        assertEquals(List.of("alice", "bob", "carol", "dave", "erin"), names(s_service.findUsers("*")));
        // The count must agree with the number of users returned over all the pages.
        assertEquals(5, s_service.countUsers("*"));
    }

    @Test
    void findUsersFromLegacyIdentity() throws Exception {
        assertEquals(List.of("dave"), names(s_service.findUsersBasedOnLegacyIdentityInformation("dave", "example.com")));
        // A wildcard in the legacy name matches nothing, even though "dave" would match it.
        assertEquals(List.of(), names(s_service.findUsersBasedOnLegacyIdentityInformation("d*", "example.com")));
    }

    @Test
    void findAndCountGroups() throws Exception {
        assertEquals("Everyone on the staff", s_service.findGroup("staff").getDescription());
        assertNull(s_service.findGroup("nobody"));
        assertEquals(List.of("devs", "managers", "staff"), names(s_service.findGroups("*")));
        assertEquals(3, s_service.countGroups("*"));
    }

    @Test
    void groupsOfUser() throws Exception {
        assertEquals(List.of("devs"), names(s_service.getGroupsOfUser("carol")));
        assertEquals(1, s_service.countGroupsOfUser("alice"));
        // An unknown user throws USER_NOT_FOUND here, whereas findUser returns null.
        assertEquals(LdapErrorCode.USER_NOT_FOUND, code(() -> s_service.getGroupsOfUser("nobody")));
    }

    @Test
    void usersOfStaticAndDynamicGroups() throws Exception {
        assertEquals(List.of("alice", "bob"), names(s_service.getUsersOfGroup("staff")));
        assertEquals(List.of("bob", "carol"), names(s_service.getUsersOfGroup("managers")));
        assertEquals(2, s_service.countUsersInGroup("managers"));
        // An unknown group throws GROUP_NOT_FOUND rather than giving an empty list.
        assertEquals(LdapErrorCode.GROUP_NOT_FOUND, code(() -> s_service.getUsersOfGroup("nobody")));
    }

    @Test
    void visitNestedGroupsOnceByDnFilterAndOneByOne() throws Exception {
        Properties oneByOne = OpenLdapDirectory.settings(s_server);
        // Without dnAttribute the members are looked up one by one instead of through one DN
        // filter.
        oneByOne.remove("wgserver.domain.ldap.dnAttribute");
        // staff appears once as visited and once as skipped, so reaching it again through nesting
        // does not visit it a second time.
        List<String> seen = List.of("alice", "bob", "carol", "dave", "group devs", "group staff", "skipped staff");
        assertEquals(seen, visit(s_service, "staff"));
        // Looked up one by one, only the member that is not in the directory fails.
        List<String> seenOneByOne = visit(service(oneByOne), "staff");
        // remove returns true only if the entry was there, so this asserts that the missing
        // member's DN is reported in one-by-one mode.
        assertTrue(seenOneByOne.remove("failed uid=ghost,ou=people,dc=example,dc=com"));
        assertEquals(seen, seenOneByOne);
        for (ILdapSearchService service : List.of(s_service, service(oneByOne))) {
            // Both modes must give the same counts: 4 users nested under staff (alice, bob, carol,
            // dave) and 2 under managers.
            assertEquals(4, service.countNestedUsersInGroup("staff"));
            assertEquals(2, service.countNestedUsersInGroup("managers"));
        }
    }

    @Test
    void noopAcceptListAcceptsEveryDomain() {
        // The strategy name is matched despite the leading space and mixed case, and noop accepts
        // any domain; an unknown name throws IllegalArgumentException.
        assertTrue(ILdapAcceptListStrategy.build(" NoOp", null, null).isAcceptListed("other.example.test"));
        assertThrows(IllegalArgumentException.class, () -> ILdapAcceptListStrategy.build("bogus", null, null));
        // With the noop strategy, a domain prefix other than example.com still finds alice.
        assertEquals("alice", s_service.findUser("other.example.test\\alice").getUsername());
    }
}
