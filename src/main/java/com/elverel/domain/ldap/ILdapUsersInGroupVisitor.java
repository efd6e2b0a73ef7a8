package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.DomainException;

/**
 * Receives the members found while walking a group and the groups nested in it.
 */
public interface ILdapUsersInGroupVisitor {
    boolean traverseNestedGroup(ILdapGroup group);

    void onUser(ILdapUser ldapUser);

    void onGroup(ILdapGroup ldapGroup);

    void onSkippedGroup(ILdapGroup group);

    void onException(String distinguishedName, DomainException exc);
}
