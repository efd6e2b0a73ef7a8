/*
 * Wraps one fixed paged query: each search call repeats it through the connector with the same
 * base, filter, attributes, scope, sort key and limit, and the connector's page cookie decides
 * which page comes back and whether more remain.
 */
package com.elverel.ldap;

import com.elverel.domain.ldap.ILdapConnector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * An LdapPageSearcher is a paging wrapper around the ldap connection.
 */
public class LdapPageSearcher {
  private final ILdapConnector m_connection;
  private final String m_searchDN;
  private final String m_sortKey;
  private final String[] m_attributes;
  private final int m_scope;
  private final String m_filter;
  private int m_limit;

  public LdapPageSearcher(ILdapConnector connection, String searchDN, String filter, String[] attributes,
                          int scope, String sortKey, int limit) {
    m_connection = connection;
    m_searchDN = searchDN;
    m_filter = filter;
    m_attributes = attributes;
    m_scope = scope;
    m_sortKey = sortKey;
    m_limit = limit;
  }

  public NamingEnumeration<SearchResult> search() {
    return m_connection.pagedSearch(m_searchDN, m_filter, m_attributes, m_scope, m_sortKey, m_limit);
  }

  public boolean hasMorePages() {
    try {
      // A null cookie means there is no further page; naming errors are rethrown as LDAP search
      // exceptions.
      return m_connection.getPageCookie() != null;
    } catch (NamingException exc) {
      throw LdapUtils.newLDAPSearchException(exc);
    }
  }

  public void close() {
    // Does nothing when no connector was given.
    if (m_connection != null) {
      m_connection.closeContext();
    }
  }
}
