package com.elverel.ldap;

import com.sun.security.auth.module.Krb5LoginModule;
import com.elverel.domain.ldap.LdapConnectException;
import com.elverel.domain.ldap.LdapErrorCode;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Implements the GSSAPI flow for a user to log on to the ldap system with a username and password.
 */
public class GSSAPILogonUserVerifier {
    /**
     * This constructor will attempt to login a user using the given password and username. The user
     * will be verified using a GSSAPI principal. If the user cannot be logged in, an
     * LdapConnectException will be thrown.
     * @param username The user to login. This is the full username of the user including any default user realm configured.
     *               This user credential will be used to lookup a principal.
     * @param password The password used to login with the given username.
     * @param useSystemProperties Whether to use the system JAAS configuration instead of the default Kerberos one.
     */
    public GSSAPILogonUserVerifier(final String username, final String password, final boolean useSystemProperties) {
        // Any LoginException, including one raised for a missing JAAS entry, is reported as
        // LDAP_INVALID_CREDENTIALS.
        try {
            LoginContext loginContext;
            // The system JAAS configuration must hold an entry named after this class, or
            // LoginContext throws LoginException.
            if (useSystemProperties) {
                loginContext = new LoginContext(GSSAPILogonUserVerifier.class.getName(),
                                                                   new GSSAPIUsernamePasswordCallbackHandler(username, password));
            } else {
                loginContext = new LoginContext(GSSAPILogonUserVerifier.class.getName(), null,
                                new GSSAPIUsernamePasswordCallbackHandler(username, password), getDefaultConfiguration());
            }
            // Returns normally only on success. The logged-in subject is not kept, so creating the
            // object is the whole check.
            loginContext.login();
            //If it doesn't throw an exception, we have successfully logged in and verified
        } catch (LoginException exc) {
            // Login failed, e.g. because the password is wrong.
            throw new LdapConnectException(LdapErrorCode.LDAP_INVALID_CREDENTIALS,
                                           "GSSAPI kerberos failed to authenticate user: " + username, exc);
        }

    }

    /**
     * Creates an instance of a jaas configuration using the default provided kerberos LoginModule.
     * This configuration always uses Krb5LoginModule as a required login module and refreshes the
     * Kerberos configuration.
     *
     * @return A jaas configuration for Krb5LoginModule.
     */
    private Configuration getDefaultConfiguration() {
        // refreshKrb5Config makes Krb5LoginModule reread the Kerberos configuration on each login,
        // so edits take effect without a restart.
        final Map<String, Object> gssapiOptionsMap = new HashMap<>();
        gssapiOptionsMap.put("refreshKrb5Config", "true");
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
                return new AppConfigurationEntry[]{
                        new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                                                  AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                                  gssapiOptionsMap)};
            }
        };
    }
}
