package com.elverel.domain.ldap;

/**
 * Holds a directory connection until it is closed.
 */
public interface ILdapUserIterable extends Iterable<ILdapUser>, AutoCloseable {
    @Override
    void close();
}
