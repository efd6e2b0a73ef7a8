package com.elverel.winldap;

import com.tableau.core.config.IAppConfig;
import com.elverel.ldap.ADLdapConnectionManager;
import com.elverel.ldap.ADSchemaConfiguration;
import com.elverel.ldap.InitialContextFactory;
import com.elverel.ldap.LdapSearchService;

/**
 * The Active Directory search service that ILdapSearchServiceFactory loads by name on Windows.
 */
public class WinLdapSearchService extends LdapSearchService {
    public WinLdapSearchService(IAppConfig app) {
        super(app, new ADSchemaConfiguration(), new ADLdapConnectionManager(app, new InitialContextFactory()));
    }
}
