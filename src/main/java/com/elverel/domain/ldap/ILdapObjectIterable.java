package com.elverel.domain.ldap;

/**
 * Holds a directory connection until it is closed.
 */
public interface ILdapObjectIterable extends Iterable<ILdapObject>, AutoCloseable {
    @Override
    void close();
}
