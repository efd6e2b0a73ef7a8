package com.elverel.ldap;

import com.elverel.domain.ldap.ILdapObject;
import com.elverel.domain.ldap.ILdapObjectIterable;
import com.elverel.domain.ldap.ILdapSchemaConfiguration;

import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Concrete iterable for iterating over all objects in Active Directory.
 */
public class LdapObjectIterable implements ILdapObjectIterable {
    private final ILdapSchemaConfiguration m_schemaConfig;
    private NamingEnumeration<SearchResult> m_results;
    private LdapPageSearcher m_searcher;

    public LdapObjectIterable(ILdapSchemaConfiguration schemaConfig, LdapPageSearcher searcher) {
        m_schemaConfig = schemaConfig;
        m_searcher = searcher;
        // The first page is requested at construction, so search errors come from the constructor.
        m_results = m_searcher.search();
    }

    /* (non-Javadoc)
     @see java.lang.Iterable#iterator()
    */
    @Override
    public Iterator<ILdapObject> iterator() {
        // Every iterator shares m_results and m_searcher, so two iterators consume the same result
        // stream.
        return new Iterator<ILdapObject>() {
            @Override
            public boolean hasNext() {
                // After a full last page the server may still hand out a cookie for an empty page, so
                // pages are fetched here until one has entries or none is left. hasMoreElements is asked
                // once per page: after it has swallowed an error, such as the PartialResultException for
                // ignored referrals, a second call answers true again.
                try {
                    boolean more = m_results.hasMoreElements();
                    while (!more && m_searcher.hasMorePages()) {
                        m_results.close();
                        m_results = m_searcher.search();
                        more = m_results.hasMoreElements();
                    }
                    return more;
                } catch (NamingException exc) {
                    throw LdapUtils.newLDAPSearchException(exc);
                }
            }

            @Override
            public ILdapObject next() {
                try {
                    // Get another batch of results if necessary.
                    if (!m_results.hasMoreElements() && m_searcher.hasMorePages()) {
                        m_results.close();
                        // The old page is closed before it is replaced; every object type is
                        // returned, with no type check.
                        m_results = m_searcher.search();
                    }

                    SearchResult result = m_results.next();

                    return m_schemaConfig.getObjectFromSearchResult(result);
                } catch (NamingException exc) {
                    throw LdapUtils.newLDAPSearchException(exc);
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public void close() {
        try {
            // The searcher is closed before the results; a NamingException is reported as a
            // connect exception.
            m_searcher.close();
            m_results.close();
        } catch (NamingException exc) {
            throw LdapUtils.newLDAPConnectException(exc);
        }
    }
}
