/*
 * Declares the configuration keys read by the accept-list strategies and a factory that turns a
 * configured strategy name into one of three implementations: "dynamic" (configured domains plus
 * domains found through LDAP), "manual" (configured domains plus the default domain only) or
 * "noop" (accepts every domain). Callers then ask only isAcceptListed.
 */
package com.elverel.ldap.acceptlist;

import com.tableau.core.config.IAppConfig;
import com.elverel.ldap.LdapConnectionFactory;

/**
 * Interface defining a strategy for determining if Tableau Server
 * should trust the LDAP directory of another domain.
 */
public interface ILdapAcceptListStrategy {

    public static final String S_DOMAIN_ACCEPT_LIST_STRATEGY_NAME = "wgserver.domain.accept_list_strategy_name";
    public static final String S_DOMAIN_ACCEPT_LIST_STRATEGY_NAME_LEGACY = "wgserver.domain.whitelist_strategy_name";
    public static final String S_DOMAIN_FQDN_KEY = "wgserver.domain.fqdn";
    /**
     * The base class reads this key and the legacy one below and concatenates both comma-separated
     * lists, so domains under either key are accepted.
     */
    public static final String S_DOMAIN_ACCEPT_LIST_KEY = "wgserver.domain.accept_list";
    public static final String S_DOMAIN_ACCEPT_LIST_KEY_LEGACY = "wgserver.domain.whitelist";

    static final String S_ACCEPT_LIST_STRATEGY_DYNAMIC_NAME = "dynamic";
    static final String S_ACCEPT_LIST_STRATEGY_MANUAL_NAME = "manual";
    static final String S_ACCEPT_LIST_STRATEGY_NOOP_NAME = "noop";

    public static ILdapAcceptListStrategy build(final String strategyName,
    					        final IAppConfig appConfig,
    					        final LdapConnectionFactory ldapConnectionFactory) {
        // The name is lowercased and trimmed, so " Manual " selects the manual strategy; a null
        // name throws NullPointerException here.
        switch (strategyName.toLowerCase().trim()) {
            case S_ACCEPT_LIST_STRATEGY_DYNAMIC_NAME:
                return new LdapDynamicAcceptListStrategy(appConfig, ldapConnectionFactory);

            case S_ACCEPT_LIST_STRATEGY_MANUAL_NAME:
                return new LdapManualAcceptListStrategy(appConfig);
                
            case S_ACCEPT_LIST_STRATEGY_NOOP_NAME:
                return new LdapPermissiveAcceptListStrategy();   
            default:
                // Any other name, including an empty one, is rejected rather than falling back to
                // a default strategy.
                throw new IllegalArgumentException(
                        String.format("Unsupported strategyName=%s", strategyName));
        }
    }

    /**
     * Returns <code>true</code> if the given fqdn is accept-listed.
     */
    boolean isAcceptListed(final String fqdnToCheck);
}
