/*
 * Keeps a cached set of accepted domains that starts as the configured domains plus the default
 * FQDN and is rebuilt at most about once a minute. The rebuild runs inside isAcceptListed: it asks
 * LDAP for trustedDomain entries of the default domain and merges them with the configured list. A
 * non-blocking lock lets one thread query while others read the current set, and any failure
 * leaves the previous set in place.
 */
package com.elverel.ldap.acceptlist;

import com.google.common.collect.ImmutableSet;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.ldap.ILdapConnector;
import com.elverel.ldap.LdapConnectionFactory;
import com.elverel.ldap.LdapUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link ILdapAcceptListStrategy} that queries the current domain for
 * the list of domains that trust it and themselves.
 */
public class LdapDynamicAcceptListStrategy extends AbstractLdapAcceptListStrategy {

    /**
     * 60 seconds, i.e. 60000 ms, between successful refreshes.
     */
    private static final long S_DOMAIN_ACCEPT_LIST_REFRESH_FREQUENCY_MILLIS
            = TimeUnit.SECONDS.toMillis(60);

    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    private final LdapConnectionFactory m_ldapConnectionFactory;
    private final Lock m_refreshLock = new ReentrantLock();

    /**
     * Always replaced as a whole, never mutated, so readers outside the lock see either the old or
     * the new complete set.
     */
    private volatile ImmutableSet<String> m_acceptListedDomains;
    /**
     * With -1, the first check computes now + 1, which exceeds 60000, so the first isAcceptListed
     * call queries LDAP even though the constructor already seeded the set.
     */
    private volatile long m_lastAcceptListedDomainsRefreshMillis = -1;

    /**
     * Constructor
     */
    public LdapDynamicAcceptListStrategy(final IAppConfig appConfig,
            final LdapConnectionFactory ldapConnectionFactory) {
        super(appConfig);

        if (ldapConnectionFactory == null) {
            throw new IllegalArgumentException("Missing LDAP connection factory");
        }

        m_ldapConnectionFactory = ldapConnectionFactory;

        // the default fqdn is also always accept listed
        m_acceptListedDomains = ImmutableSet.<String> builder()
                .addAll(tsmFqdnList())
                .add(defaultFqdn())
                .build();
    }

    /**
     * Returns the set of domains that trust this domain.
     */
    private ImmutableSet<String> trustedFqdnList(final ILdapConnector ldapConnector)
            throws NamingException {
        final String baseDn = LdapUtils.makeDn(defaultFqdn());
        // Subtree search under the System container of the default domain for entries that have a
        // cn and objectClass trustedDomain, fetching only cn.
        final NamingEnumeration<SearchResult> searchResultEnum = ldapConnector.search(
                "cn=System," + baseDn,
                "(&(cn=*)(objectClass=trustedDomain))",
                new String[] { "cn" },
                SearchControls.SUBTREE_SCOPE);

        final ImmutableSet.Builder<String> trustedDomainListBuilder = ImmutableSet.builder();

        while (searchResultEnum.hasMoreElements()) {
            final SearchResult searchResult = searchResultEnum.next();
            final Attributes attributes = searchResult.getAttributes();
            if (attributes != null) {
                final Attribute cnAttribute = attributes.get("cn");
                if (cnAttribute != null) {
                    final Object cnValue = cnAttribute.get();
                    // cn values that are not strings are skipped; the others are lowercased and
                    // trimmed to match the normalization of the checked name.
                    if (cnValue != null && cnValue instanceof String) {
                        final String trustedFqdn = ((String) cnValue).toLowerCase().trim();
                        trustedDomainListBuilder.add(trustedFqdn);
                    }
                }
            }
        }

        final ImmutableSet<String> trustedFqdnList = trustedDomainListBuilder.build();
        m_logger.debug(String.format("Found trustedFqdnList=%s", trustedFqdnList));

        return trustedFqdnList;
    }

    /**
     * A lazy reload of the accept list
     */
    private void refreshAcceptListedDomains() {
        try {
            final long nowMillis = System.currentTimeMillis();

            // only allow a single thread to refresh the set of domains
            if ((nowMillis - m_lastAcceptListedDomainsRefreshMillis
                    > S_DOMAIN_ACCEPT_LIST_REFRESH_FREQUENCY_MILLIS) && m_refreshLock.tryLock()) {
                try {
                    final ILdapConnector ldapConnector =
                            m_ldapConnectionFactory.getLdapConnection(defaultFqdn());
                    try {
                        m_acceptListedDomains = ImmutableSet.<String> builder()
                                .addAll(trustedFqdnList(ldapConnector))
                                .addAll(tsmFqdnList())
                                .add(defaultFqdn())
                                .build();
                        // Updated only on success, so a failed query is retried on the next call
                        // instead of after 60 seconds.
                        m_lastAcceptListedDomainsRefreshMillis = System.currentTimeMillis();

                        m_logger.info(String.format("Loaded accept list=%s", m_acceptListedDomains));
                    } finally {
                        // Closed whether the set was built or the search threw.
                        ldapConnector.closeContext();
                    }
                } finally {
                    m_refreshLock.unlock();
                }
            }
        } catch (final Exception e) {
            m_logger.error("Failure querying domain accept list", e);
        }
    }

    @Override
    public boolean isAcceptListed(final String fqdnToCheck) {
        refreshAcceptListedDomains();
        // A null name counts as accepted; otherwise " Corp.Example.COM " is checked as
        // "corp.example.com".
        return (null == fqdnToCheck) || m_acceptListedDomains.contains(fqdnToCheck.toLowerCase().trim());
    }
}
