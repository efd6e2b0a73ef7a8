/*
 * The directory operations offered to callers: lookups of one user or group, lookups that return
 * closeable iterables holding a connection, counts, a nested-group walk reported to a visitor, and
 * password checks. The tests pin down how failures are handled: findUser and logonUser return null
 * when nothing matches, while getGroupsOfUser and getUsersOfGroup throw on an unknown name.
 */
package com.elverel.domain.ldap;

public interface ILdapSearchService {
    ILdapUser findUser(String userSearchString);

    ILdapUser findUser(String domain, String nameInCertificate, byte[] certificate);

    ILdapUser logonUser(String qualifiedUserName, String password);

    ILdapGroup findGroup(String groupSearchString);

    ILdapUserIterable findUsers(String userSearchString);

    long countUsers(String userSearchString);

    ILdapGroupIterable findGroups(String groupSearchString);

    long countGroups(String groupSearchString);

    ILdapGroupIterable getGroupsOfUser(String userstring);

    long countGroupsOfUser(String username);

    ILdapUserIterable getUsersOfGroup(String groupname);

    long countUsersInGroup(String groupname);

    int countNestedUsersInGroup(String groupname);

    void visitUsersInGroup(String groupname, ILdapUsersInGroupVisitor visitor);

    ILdapUser findUserUsingCredentials(String username, String password, String userSearchString);

    ILdapUserIterable findUsersBasedOnLegacyIdentityInformation(String username, String domain);
}
