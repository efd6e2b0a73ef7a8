/*
 * Directory connection contract in JNDI types: search and pagedSearch return a NamingEnumeration
 * of SearchResult, pagedSearch adds a sort key and a limit, and getPageCookie is the only member
 * that declares NamingException.
 */
package com.elverel.domain.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

public interface ILdapConnector {
    NamingEnumeration<SearchResult> search(String searchDN, String filter, String[] attributes, int scope);

    NamingEnumeration<SearchResult> pagedSearch(String searchDN, String filter, String[] attributes, int scope,
                                                String sortKey, int limit);

    byte[] getPageCookie() throws NamingException;

    void put(String key, String value);

    void initializeConnection();

    void closeContext();
}
