/*
 * Runs each ILdapSearchService job against the test domain under the activedirectory type, through
 * one service built before all tests. Besides the results, it pins down which misses return null
 * and which throw.
 */
package com.elverel.ldap;

import static com.elverel.ldap.OpenLdapJobsTest.code;
import static com.elverel.ldap.OpenLdapJobsTest.names;
import static com.elverel.ldap.OpenLdapJobsTest.service;
import static com.elverel.ldap.OpenLdapJobsTest.visit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.LdapErrorCode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the activedirectory directory type, on the test domain.
 */
class ActiveDirectoryJobsTest {
    private static ILdapSearchService s_service;

    @BeforeAll
    static void connect() throws Exception {
        s_service = service(TestDomain.settings());
    }

    @Test
    void findOneUser() {
        // A user is found by account name, by user@domain, by domain\name and by display name. A
        // user found by display name still reports the directory's domain.
        assertEquals("CN=alice,CN=Users,DC=corp,DC=example,DC=test", s_service.findUser("alice").getDistinguishedName());
        assertEquals("alice", s_service.findUser("alice@corp.example.test").getUsername());
        assertEquals("bob", s_service.findUser("corp.example.test\\bob").getUsername());
        assertEquals("carol", s_service.findUser("Carol Clark").getUsername());
        assertEquals("corp.example.test", s_service.findUser("Carol Clark").getDomain());
        // A search matching nothing returns null, while two accounts sharing a display name throw
        // NOT_UNIQUE_USER_SEARCH.
        assertNull(s_service.findUser("dis"));
        assertNull(s_service.findUser("nobody"));
        assertEquals(LdapErrorCode.NOT_UNIQUE_USER_SEARCH, code(() -> s_service.findUser("Sam Smith")));
    }

    @Test
    void upnPrefixLongerThanTwentyCharactersBecomesTheUsername() {
        // The username follows the search string. Found by account name, the user is longupn;
        // found by its 26-character UPN, the UPN prefix becomes the username, and the same holds
        // for cindy's UPN with a custom suffix.
        assertEquals("longupn", s_service.findUser("longupn").getUsername());
        assertEquals("a.very.long.principal.name",
                     s_service.findUser("corp.example.test\\a.very.long.principal.name@corp.example.test").getUsername());
        assertEquals("cindy", s_service.findUser("cindy").getUsername());
        assertEquals("cindy.custom.principal.name",
                     s_service.findUser("corp.example.test\\cindy.custom.principal.name@custom.example").getUsername());
        // A trailing @domain after a full UPN still resolves to the UPN prefix.
        assertEquals("cindy.custom.principal.name",
                     s_service.findUser("cindy.custom.principal.name@custom.example@corp.example.test").getUsername());
    }

    @Test
    void findUserByCertificate() throws Exception {
        byte[] certificate = Files.readAllBytes(Paths.get("src/test/resources/alice.der"));
        // The certificate is read from a DER file and passed as raw bytes, together with its
        // domain and the name it holds.
        assertEquals("alice", s_service.findUser("corp.example.test", "alice", certificate).getUsername());
    }

    @Test
    void logonUser() {
        assertEquals("alice", s_service.logonUser("alice", TestDomain.PASSWORD).getUsername());
        // A wrong, empty or unknown logon returns null rather than throwing.
        assertNull(s_service.logonUser("alice", "wrong"));
        assertNull(s_service.logonUser("alice", ""));
        assertNull(s_service.logonUser("nobody", TestDomain.PASSWORD));
    }

    @Test
    void findUserUsingCredentials() {
        // alice is searched for with bob's credentials. A wrong password for bob throws here,
        // unlike in logonUser.
        assertEquals("alice", s_service.findUserUsingCredentials("bob@corp.example.test", TestDomain.PASSWORD, "alice").getUsername());
        assertEquals(LdapErrorCode.LDAP_INVALID_CREDENTIALS,
                     code(() -> s_service.findUserUsingCredentials("bob@corp.example.test", "wrong", "alice")));
    }

    @Test
    void findAndCountUsersOverPages() throws Exception {
        List<String> members = List.of("m01", "m02", "m03", "m04", "m05", "m06", "m07");
        // The seven users are compared as an ordered list, and the count must agree with it.
        assertEquals(members, names(s_service.findUsers("m0*")));
        assertEquals(7, s_service.countUsers("m0*"));
    }

    @Test
    void findUsersFromLegacyIdentity() throws Exception {
        // Both the bare UPN prefix and the full UPN lead to the account longupn.
        assertEquals(List.of("alice"), names(s_service.findUsersBasedOnLegacyIdentityInformation("alice", "corp.example.test")));
        assertEquals(List.of("longupn"),
                     names(s_service.findUsersBasedOnLegacyIdentityInformation("a.very.long.principal.name", "corp.example.test")));
        assertEquals(List.of("longupn"), names(s_service.findUsersBasedOnLegacyIdentityInformation(
            "a.very.long.principal.name@corp.example.test", "corp.example.test")));
    }

    @Test
    void findAndCountGroups() throws Exception {
        assertEquals("CN=staff,CN=Users,DC=corp,DC=example,DC=test", s_service.findGroup("staff").getDistinguishedName());
        assertNull(s_service.findGroup("nobody"));
        // "*" matches several groups, so findGroup throws, while findGroups lists them all and
        // countGroups gives the same number.
        assertEquals(LdapErrorCode.NOT_UNIQUE_GROUP_SEARCH, code(() -> s_service.findGroup("*")));
        List<String> all = names(s_service.findGroups("*"));
        assertTrue(all.containsAll(List.of("big", "devs", "staff")));
        assertEquals(all.size(), s_service.countGroups("*"));
    }

    @Test
    void nestedGroupsOfUser() throws Exception {
        // getUsersOfGroup lists only alice and bob in staff, so carol's staff membership comes
        // through nesting. An unknown user throws rather than yielding an empty list.
        assertEquals(List.of("devs", "staff"), names(s_service.getGroupsOfUser("carol")));
        assertEquals(2, s_service.countGroupsOfUser("alice"));
        assertEquals(LdapErrorCode.USER_NOT_FOUND, code(() -> s_service.getGroupsOfUser("nobody")));
        // The comma in the group name stays inside one entry.
        assertEquals(List.of("night, ops"), names(s_service.getGroupsOfUser("owl")));
    }

    @Test
    void usersOfGroup() throws Exception {
        // Only direct members are listed here; the nested walk below reaches four users in staff.
        assertEquals(List.of("alice", "bob"), names(s_service.getUsersOfGroup("staff")));
        assertEquals(7, s_service.countUsersInGroup("big"));
        assertEquals(List.of("owl"), names(s_service.getUsersOfGroup("nightops")));
        assertEquals(LdapErrorCode.GROUP_NOT_FOUND, code(() -> s_service.getUsersOfGroup("nobody")));
    }

    @Test
    void visitNestedGroupsAndMemberRangesOnce() {
        // staff comes up again during the walk and is reported as skipped instead of being walked
        // twice, so the nested count stays at four.
        assertEquals(List.of("alice", "bob", "carol", "dave", "group devs", "group staff", "skipped staff"),
                     visit(s_service, "staff"));
        assertEquals(4, s_service.countNestedUsersInGroup("staff"));
        // Seven members read in ranges of three.
        assertEquals(7, s_service.countNestedUsersInGroup("big"));
    }
}
