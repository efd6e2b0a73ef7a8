/*
 * Chooses and builds the ILdapSearchService implementation from configuration. When
 * wgserver.authenticate is anything other than activedirectory, a NonConfiguredLdapService is
 * returned. On Windows with an activedirectory directory service, the Windows implementation is
 * loaded by class name through reflection. In every other case, createLdapSearchServiceByAuth
 * wires an LdapSearchService with the schema configuration and connection factory that match the
 * directory type.
 */
package com.elverel.ldap;

import com.sun.jna.Platform;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.ldap.ILdapSchemaConfiguration;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ILdapSearchServiceFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ILdapSearchServiceFactory.class);

    private static final String WINDOWS_AD_FACTORY_CLASS = "com.elverel.winldap.WinLdapSearchService";

    private static final String ACTIVE_DIRECTORY = "activedirectory";
    private static final String OPENLDAP = "openldap";

    public static ILdapSearchService createILdapSearchService(IAppConfig appConfig)
    {
        ILdapSearchService iLdapSearchService;

        // With the constant on the left, a missing setting returns false from equals and counts as
        // not activedirectory.
        if (!ACTIVE_DIRECTORY.equals(appConfig.getString("wgserver.authenticate")))
        {
            iLdapSearchService = new NonConfiguredLdapService();
        }
        else if (Platform.isWindows() && ACTIVE_DIRECTORY.equals(appConfig.getString("wgserver.domain.directoryservice.type")))
        {
            try {
                LOGGER.info("Loading WinLdapSearchService bean as the LdapService");
                // Loading by name means the class needs no import here, but it must implement
                // ILdapSearchService and have a public constructor taking IAppConfig. Any failure,
                // including a missing class, is wrapped in a RuntimeException.
                Class<? extends ILdapSearchService> winLdapClass = (Class<? extends ILdapSearchService>) Class.forName(WINDOWS_AD_FACTORY_CLASS);
                Constructor<? extends ILdapSearchService> winLdapSearchServiceConstructor = winLdapClass.getConstructor(IAppConfig.class);
                iLdapSearchService = winLdapSearchServiceConstructor.newInstance(appConfig);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to load WinLdapSearchService: ", e);
            }
        }
        else
        {
            LOGGER.info("Loading LdapSearchService bean as the LdapService");
            // Reached for openldap and also for activedirectory on hosts other than Windows, so
            // the Active Directory branch below serves that case too.
            iLdapSearchService = createLdapSearchServiceByAuth(appConfig);
        }

        return iLdapSearchService;
    }

    /**
     * Example: activedirectory gives ADSchemaConfiguration with an ADLdapConnectionManager built
     * on InitialContextFactory, and openldap gives OpenLdapSchemaConfiguration with a plain
     * LdapConnectionFactory. Any other value, null included, throws CONFIGURATION_ERROR with that
     * value in the message.
     */
    private static LdapSearchService createLdapSearchServiceByAuth(IAppConfig appConfig) {
        final LdapSearchService ldapSearchService;

        String authType = appConfig.getString("wgserver.domain.directoryservice.type");

        if (ACTIVE_DIRECTORY.equals(authType))
        {
            LOGGER.info("Loading Active Directory Schema Configuration");

            ILdapSchemaConfiguration schemaConfig = new ADSchemaConfiguration();
            IDirContextFactory dirContextFactory = new InitialContextFactory();
            LdapConnectionFactory ldapConnectionFactory = new ADLdapConnectionManager(appConfig, dirContextFactory);

            ldapSearchService = new LdapSearchService(appConfig, schemaConfig, ldapConnectionFactory);
        }
        else if (OPENLDAP.equals(authType))
        {
            LOGGER.info("Loading OpenLDAP Schema Configuration");

            ILdapSchemaConfiguration schemaConfig = new OpenLdapSchemaConfiguration(appConfig);
            LdapConnectionFactory ldapConnectionFactory = new LdapConnectionFactory(appConfig);

            ldapSearchService = new LdapSearchService(appConfig, schemaConfig, ldapConnectionFactory);
        }
        else
        {
            throw new LdapSearchException(LdapErrorCode.CONFIGURATION_ERROR,
                "Invalid LDAP directory service type: " + authType);
        }

        return ldapSearchService;
    }
}
