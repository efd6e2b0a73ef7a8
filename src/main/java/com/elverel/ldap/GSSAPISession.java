/*
 * Obtains Kerberos credentials through JAAS and runs LDAP connector calls under them. login uses a
 * password login when both username and password are set, and otherwise a keytab login for the
 * configured principal. Each path builds an in-memory Configuration with one required
 * Krb5LoginModule entry and stores the resulting LoginContext. search, pagedSearch and
 * initializeConnection wrap the TabLdapConnector call in a PrivilegedAction and run it through
 * Subject.doAs with that context's Subject. login must therefore succeed before any of them is
 * called; reconnect logs out and logs in again.
 */
package com.elverel.ldap;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.sun.security.auth.module.Krb5LoginModule;
import com.elverel.domain.ldap.LdapConnectException;
import com.elverel.domain.ldap.LdapErrorCode;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class GSSAPISession
{
    /**
     * Set by whichever login path ran last, and null until login is called; its Subject carries
     * the Kerberos credentials that every doAs call uses.
     */
    private LoginContext m_loginContext;
    private String m_username;
    private String m_password;
    private String m_principal;
    private String m_keytab;

    
    /**
     * Password-only form, chosen by LdapConnectionFactory when a custom Kerberos login
     * configuration is set; principal and keytab stay null.
     */
    public GSSAPISession(String username, String password) {
        m_username = username;
        m_password = password;
    }

    /**
     * Full form: login falls back to the principal and keytab when the username or password is
     * empty.
     */
    public GSSAPISession(String username, String password, String principal, String keyTab) {
        m_username = username;
        m_password = password;
        m_principal = principal;
        m_keytab = keyTab;
    }

    

     
    /**
     * Password login takes precedence, so with both values non-empty the keytab is never
     * consulted. Otherwise the keytab file must exist and be readable before keytabLogin runs, or
     * a CONFIGURATION_ERROR is thrown. A LoginException from either path is rewrapped as
     * LDAP_CONNECT_ERROR with its cause kept, while the LdapConnectException from the keytab check
     * passes through unchanged.
     */
    public void login() {
        try {
            if(!Strings.isNullOrEmpty(m_username) && !Strings.isNullOrEmpty(m_password)) {
                usernamePasswordLogin();
            }
            else {
                File keytab = new File(m_keytab);

                if(!keytab.exists() || !keytab.canRead()) {
                    throw new LdapConnectException(LdapErrorCode.CONFIGURATION_ERROR, "Tableau Server is not configured to use Kerberos credentials. Either a valid keytab or username and password must be provided.");
                }
                keytabLogin();
            }
        }
        catch (LoginException exc) {
            throw new LdapConnectException(LdapErrorCode.LDAP_CONNECT_ERROR, "GSSAPI bind failed to connect to directory service", exc);
        }
    }
    
    /**
     * Any failure during logout is ignored, including when no context exists yet, so a fresh login
     * always runs. The new LoginContext replaces the old one, so later doAs calls use the new
     * Subject.
     */
    public void reconnect() {
        try {
            m_loginContext.logout();
        }
        catch (Exception e) {
            //ignore
        }
        login();
    }
    
    
    private void usernamePasswordLogin() throws LoginException {
        // These checks throw IllegalStateException, which the catch in login does not turn into an
        // LdapConnectException.
        Preconditions.checkState(!Strings.isNullOrEmpty(m_username));
        Preconditions.checkState(!Strings.isNullOrEmpty(m_password));
        Map<String, Object> gssapiOptionsMap = new HashMap<String, Object>();
        // refreshKrb5Config makes Krb5LoginModule reread the Kerberos configuration on every
        // login, so changed settings apply on the next login or reconnect.
        gssapiOptionsMap.put("refreshKrb5Config", "true");

        // The anonymous Configuration ignores the requested name and always returns this single
        // entry, so the name passed to LoginContext below needs no entry in a JAAS config file.
        Configuration config =
            new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                    return new AppConfigurationEntry[] {
                        new AppConfigurationEntry(
                            Krb5LoginModule.class.getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                            gssapiOptionsMap)
                    }; 
                }
        };

        // A null Subject makes LoginContext create a new one, and the callback handler answers the
        // module's name and password prompts from the stored credentials.
        m_loginContext =
            new LoginContext(
                GSSAPISession.class.getName(),
                null,
                new GSSAPIUsernamePasswordCallbackHandler(m_username, m_password),
                config);

        m_loginContext.login();
    }
    
    /**
     * Requires both the principal and the keytab path to be set, then repeats the file check made
     * in login before building the options.
     */
    private void keytabLogin() throws LoginException {
        Preconditions.checkState(!Strings.isNullOrEmpty(m_principal));
        Preconditions.checkState(!Strings.isNullOrEmpty(m_keytab));

        File keytab = new File(m_keytab);
        if(!keytab.exists() || !keytab.canRead()) {
            throw new LdapConnectException(LdapErrorCode.CONFIGURATION_ERROR,
                "Provided Kerberos keytab file does not exist or is not readable");
        }

        // useKeyTab and keyTab read the principal's key from the file, doNotPrompt stops any
        // fallback to prompting, and storeKey keeps the key in the Subject's private credentials.
        Map<String, Object> gssapiOptionsMap = new HashMap<String, Object>();
        gssapiOptionsMap.put("principal", m_principal);
        gssapiOptionsMap.put("refreshKrb5Config", "true"); 
        gssapiOptionsMap.put("storeKey", "true");
        gssapiOptionsMap.put("useKeyTab", "true");
        gssapiOptionsMap.put("doNotPrompt", "true");
        gssapiOptionsMap.put("keyTab", m_keytab);

        Configuration config =
            new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                    return new AppConfigurationEntry[] {
                        new AppConfigurationEntry(
                            Krb5LoginModule.class.getName(),
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                            gssapiOptionsMap
                        )
                    };
                }
        };

        // No callback handler is passed, because doNotPrompt stops the module from asking for
        // credentials.
        m_loginContext =
            new LoginContext(
                GSSAPISession.class.getName(),
                null,
                null,
                config);

        m_loginContext.login();
    }

    
    /**
     * doAs rethrows runtime exceptions from run unchanged, so connector failures reach the caller
     * as thrown.
     */
    public NamingEnumeration<SearchResult> search(TabLdapConnector connector, String searchDN, String filter,
                                                  String[] attributes, int scope) {
        return Subject.doAs(m_loginContext.getSubject(), new Search(connector, searchDN, filter, attributes, scope));
    }

    public NamingEnumeration<SearchResult> pagedSearch(TabLdapConnector connector, String searchDN, String filter,
                                                       String[] attributes, int scope, String sortKey, int limit) {
        return Subject.doAs(m_loginContext.getSubject(), new PagedSearch(connector, searchDN, filter, attributes,
                                                                         scope, sortKey, limit));
    }

    public void initializeConnection(TabLdapConnector connector ) {
        Subject.doAs(m_loginContext.getSubject(), new InitializeConnection(connector));
    }
    
    /**
     * Each action class captures its arguments when constructed and forwards them only in run, so
     * the connector call executes inside the doAs of the outer method.
     */
    protected class InitializeConnection implements PrivilegedAction<Object> {
        private TabLdapConnector m_connector;

        public InitializeConnection(TabLdapConnector connector) {
            super();
            m_connector = connector;                       
        }

        @Override
        public Object run() {
            m_connector.initializeConnection();
            return null;
        }        
    }
    
    /**
     * run returns null only because PrivilegedAction requires a result type.
     */
    protected class LDAPCloseContext implements PrivilegedAction<Object> {
        private TabLdapConnector m_connector;

        public LDAPCloseContext(TabLdapConnector connector) {
            super();
            m_connector = connector;
        }

        @Override
        public Object run() {
            m_connector.closeContext();
            return null;
        }        
    }

    /**
     * Fields mirror the search arguments one for one, and run returns the connector's enumeration
     * without reading it.
     */
    protected class Search implements PrivilegedAction<NamingEnumeration<SearchResult>> {
        private TabLdapConnector m_connection;
        private final String m_searchDN;
        private final String[] m_attributes;
        private final int m_scope;
        private final String m_filter;
        
        public Search(TabLdapConnector connection, String searchDN, String filter, String[] attributes, int scope) {
            super();
            m_connection = connection;
            m_searchDN = searchDN;
            m_filter = filter;
            m_attributes = attributes;
            m_scope = scope;
        }

        @Override
        public NamingEnumeration<SearchResult> run() {
            return m_connection.search( m_searchDN, m_filter, m_attributes, m_scope);
        }        
    }

    /**
     * Like Search, but also forwards a sort key and a result limit to pagedSearch.
     */
    protected class PagedSearch implements PrivilegedAction<NamingEnumeration<SearchResult>> {
        private TabLdapConnector m_connection;
        private final String m_searchDN;
        private final String m_sortKey;
        private final String[] m_attributes;
        private final int m_scope;
        private final String m_filter;
        private int m_limit;

        public PagedSearch(TabLdapConnector connection, String searchDN, String filter, String[] attributes, int scope,
                           String sortKey, int limit) {
            super();
            m_connection = connection;
            m_searchDN = searchDN;
            m_filter = filter;
            m_attributes = attributes;
            m_scope = scope;
            m_sortKey = sortKey;
            m_limit = limit;
        }

        @Override
        public NamingEnumeration<SearchResult> run()
        {
            return m_connection.pagedSearch(m_searchDN, m_filter, m_attributes, m_scope, m_sortKey, m_limit);
        }
    }
}
