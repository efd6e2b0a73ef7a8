/*
 * Wraps a TabLdapConnector so that search, paged search and connection setup run through a
 * GSSAPISession. If any of these throws, the session is reconnected and the same call is made once
 * more; a second failure propagates to the caller. Page-cookie, property and close calls skip the
 * session and go straight to the connector.
 */
package com.elverel.ldap;

import com.google.common.base.Preconditions;
import com.elverel.domain.ldap.ILdapConnector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Utility class that will reconnect the GSSAPI context and retry once if any exception is thrown while making a
 * search or connection call to the ldap server. Other calls go straight to the delegate connector.
 */
public class GSSAPIConnectorWrapper implements ILdapConnector  {
    /**
     * Both fields are package-private and not final, so code in the same package can replace them
     * after the constructor's null checks.
     */
    GSSAPISession m_gssapiContext;
    TabLdapConnector m_connector;

    public GSSAPIConnectorWrapper (final GSSAPISession gssapiContext, final TabLdapConnector connector) {
        // checkArgument throws IllegalArgumentException when either argument is null.
        Preconditions.checkArgument(gssapiContext != null);
        Preconditions.checkArgument(connector != null);
        m_gssapiContext = gssapiContext;
        m_connector = connector;
    }

    @Override
    public NamingEnumeration<SearchResult> search(String searchDN, String filter, String[] attributes, int scope) {
        try {
            return m_gssapiContext.search(m_connector, searchDN, filter, attributes, scope);
        } catch (Exception e) {
            // The first exception is discarded and the retry is not caught, so there are at most
            // two attempts.
            m_gssapiContext.reconnect();
            return m_gssapiContext.search(m_connector, searchDN, filter, attributes, scope);
        }
    }

    @Override
    public NamingEnumeration<SearchResult> pagedSearch(String searchDN, String filter, String[] attributes, int scope, String sortKey, int limit) {
        try {
            return m_gssapiContext.pagedSearch(m_connector, searchDN, filter, attributes, scope, sortKey, limit);
        } catch (Exception e) {
            // Same single reconnect-and-retry as search; the sort key and page limit are reused
            // unchanged.
            m_gssapiContext.reconnect();
            return m_gssapiContext.pagedSearch(m_connector, searchDN, filter, attributes, scope, sortKey, limit);
        }
    }

    @Override
    public byte[] getPageCookie() throws NamingException {
        // Read directly from the connector, not through the session, so it is not retried.
        return m_connector.getPageCookie();
    }

    @Override
    public void put(String key, String value){
        m_connector.put(key, value);
    }

    public String get(String key) {
        return m_connector.get(key);
    }

    @Override
    public void initializeConnection() {
        try {
            m_gssapiContext.initializeConnection(m_connector);
        } catch (Exception e) {
            // Setup follows the same rule: one reconnect, then one more attempt whose failure is
            // not caught.
            m_gssapiContext.reconnect();
            m_gssapiContext.initializeConnection(m_connector);
        }
    }

    @Override
    public void closeContext() {
        m_connector.closeContext();
    }
}
