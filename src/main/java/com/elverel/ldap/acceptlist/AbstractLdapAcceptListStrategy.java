package com.elverel.ldap.acceptlist;

import com.tableau.core.config.IAppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * A common parent implementation for
 * the behavior shared by all {@link ILdapAcceptListStrategy}s.
 */
public abstract class AbstractLdapAcceptListStrategy implements ILdapAcceptListStrategy {

    /**
     * The {@link IAppConfig}
     */
    protected final IAppConfig m_appConfig;

    /**
     * Constructor
     * 
     * @param appConfig a not-null {@link IAppConfig} instance
     */
    public AbstractLdapAcceptListStrategy(final IAppConfig appConfig) {
        m_appConfig = appConfig;
    }

    /**
     * Looks up the default fqdn
     */
    protected final String defaultFqdn() {
        // Lower-cased and trimmed so it matches list entries and the checked fqdn, which are
        // normalized the same way.
        return m_appConfig.getString(S_DOMAIN_FQDN_KEY).toLowerCase().trim();
    }

    /**
     * Looks up the set of administrator-specified FQDNs that should be
     * accept-listed by the TSM.
     */
    protected final List<String> tsmFqdnList() {
        // Entries from the current and legacy keys are merged. Duplicates are kept here and
        // collapse later in the ImmutableSet builders.
        final List<String> tsmFqdnList = new ArrayList<>();
        tsmFqdnList.addAll(listByProperty(S_DOMAIN_ACCEPT_LIST_KEY));
        tsmFqdnList.addAll(listByProperty(S_DOMAIN_ACCEPT_LIST_KEY_LEGACY));

        return tsmFqdnList;
    }

    /**
     * Helper function that looks up a list of fqdns by property
     * 
     * @param propertyName an instance of {@link String}
     * @return An instance of {@link List}
     */
    private List<String> listByProperty(final String propertyName) {
        final Optional<String> listProperty = m_appConfig.getProperty(propertyName, String.class);
        if (listProperty.isPresent()) {
            // For example, " A.com, ,b.COM," yields ["a.com", "b.com"]. Blank pieces from empty or
            // trailing commas are dropped.
            return Arrays.stream(listProperty.get().split(",")) // returns a stream of fqdn strings split from a csv based
                    .map(s -> s.toLowerCase().trim()) // normalize string
                    .filter(StringUtils::isNotBlank) // remove empty strings
                    .collect(Collectors.toList()); // return a list
        } else {
            // An absent property yields an empty mutable list, never null, so tsmFqdnList can
            // addAll without a check.
            return new ArrayList<>();
        }
    }
}
