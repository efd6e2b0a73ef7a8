/*
 * Search service used when no LDAP directory is configured. Every operation throws
 * IllegalStateException with the same message: lookups, counts, logon, credential checks,
 * membership queries and visiting. No operation returns an empty or zero result, so a caller
 * cannot mistake an absent directory for one with no matching entries. The class holds no state
 * and needs no setup, so it can be used as a stand-alone default wherever an ILdapSearchService is
 * expected.
 */
package com.elverel.ldap;

import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapGroupIterable;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.ILdapUserIterable;
import com.elverel.domain.ldap.ILdapUsersInGroupVisitor;

public class NonConfiguredLdapService implements ILdapSearchService {

    @Override
    public ILdapUser findUser(String userSearchString) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public ILdapUser findUser(String domain, String nameInCertificate, byte[] certificate) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    /**
     * Logon fails with an exception rather than returning a null user, so callers must handle
     * IllegalStateException apart from a rejected password.
     */
    @Override
    public ILdapUser logonUser(String qualifiedUserName, String password) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public ILdapGroup findGroup(String groupSearchString) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public ILdapUserIterable findUsers(String userSearchString) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    /**
     * The count methods also throw rather than returning 0.
     */
    @Override
    public long countUsers(String userSearchString) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public ILdapGroupIterable findGroups(String groupSearchString) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public long countGroups(String groupSearchString) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public ILdapGroupIterable getGroupsOfUser(String userstring) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public long countGroupsOfUser(String username) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public ILdapUserIterable getUsersOfGroup(String groupname) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public long countUsersInGroup(String groupname) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public int countNestedUsersInGroup(String groupname) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    /**
     * The visitor is never called; the exception is thrown before any user is visited.
     */
    @Override
    public void visitUsersInGroup(String groupname, ILdapUsersInGroupVisitor visitor) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    @Override
    public ILdapUser findUserUsingCredentials(String username, String password, String userSearchString) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }

    /**
     * Legacy lookups by name and domain fail the same way as every other search.
     */
    @Override
    public ILdapUserIterable findUsersBasedOnLegacyIdentityInformation(String username, String domain) {
        throw new IllegalStateException("Ldap searches are not configured on this server");
    }
}
