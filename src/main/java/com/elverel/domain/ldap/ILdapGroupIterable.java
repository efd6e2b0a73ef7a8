package com.elverel.domain.ldap;

/**
 * Holds a directory connection until it is closed.
 */
public interface ILdapGroupIterable extends Iterable<ILdapGroup>, AutoCloseable {
    @Override
    void close();
}
