package com.elverel.ldap.acceptlist;

import com.google.common.collect.ImmutableSet;
import com.tableau.core.config.IAppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link ILdapAcceptListStrategy} that accepts only the
 * administrator-specified domains and the default domain.
 */
public class LdapManualAcceptListStrategy extends AbstractLdapAcceptListStrategy {

    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    /**
     * Built once in the constructor. Configuration changes after construction are not seen.
     */
    private final ImmutableSet<String> m_acceptListedDomains;

    /**
     * Constructor
     * 
     * @param appConfig a not-null instance of {@link IAppConfig}
     */
    public LdapManualAcceptListStrategy(final IAppConfig appConfig) {
        super(appConfig);

        // the default fqdn is also always accept listed
        m_acceptListedDomains = ImmutableSet.<String> builder()
                .addAll(tsmFqdnList())
                .add(defaultFqdn())
                .build();

        m_logger.debug(String.format("Loaded accept list=%s", m_acceptListedDomains));
    }

    @Override
    public boolean isAcceptListed(final String fqdnToCheck) {
        // A null fqdn is accepted. Otherwise, " Corp.Example.COM " matches the entry
        // "corp.example.com".
        return (null == fqdnToCheck) || m_acceptListedDomains.contains(fqdnToCheck.toLowerCase().trim());
    }
}
