/*
 * Holds one JNDI LDAP context and the environment used to build it, opens it in one of two ways,
 * then runs searches on it with optional paging and sorting controls. Callers add environment
 * entries with put, then call initializeConnection: it either binds directly over a plain or SSL
 * socket with simple or GSSAPI authentication, or connects, upgrades with StartTLS and rebinds
 * with simple authentication. Searches share the context, so pagedSearch continues from whatever
 * page cookie the previous search left. JNDI naming and I/O failures are rethrown as the domain's
 * connect or search exceptions.
 */
package com.elverel.ldap;

import com.google.common.base.Strings;
import com.elverel.domain.ldap.ILdapConnector;
import com.elverel.domain.ldap.LdapConnectException;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A class used to establish connections with LDAP directories
 */
public class TabLdapConnector implements ILdapConnector {

    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    // Authentication mechanisms
    public static final String SIMPLE_BIND = "simple";
    public static final String GSSAPI = "GSSAPI";

    // The DirContext with which we query
    protected LdapContext m_ldapContext;

    /**
     * Set only on the StartTLS path; it stays null for plain and SSL connections.
     */
    protected StartTlsResponse m_tls;
    /**
     * Environment handed to InitialLdapContext. Entries put here after the context exists have no
     * effect until a new context is created.
     */
    protected Hashtable<String, String> m_env;
    protected final boolean m_useSortKey;
    protected final boolean m_useStartTls;
    protected final boolean m_isSSL;
    protected final boolean m_isGSSAPI;
    protected final String m_username;
    protected final String m_password;

    /**
     * Stores settings only; no connection is made until initializeConnection runs.
     */
    public TabLdapConnector(boolean serverSideSortingEnabled, boolean useStartTls, boolean isSSL, boolean isGSSAPI,
                            String username, String password) {
        m_useSortKey = serverSideSortingEnabled;
        m_useStartTls = useStartTls;
        m_isSSL = isSSL;
        m_isGSSAPI = isGSSAPI;
        m_username = username;
        m_password = password;
        m_env = new Hashtable<String, String>();
    }

    /**
     * Runs a search without paging or sorting.
     */
    @Override
    public NamingEnumeration<SearchResult> search(String searchDN, String filter, String[] attributes,
                                                  int scope) {
        // Passes an empty, mutable control list and a null sort key, so executeSearch adds no
        // paging or sort control.
        List<Control> controlList = new ArrayList<Control>();
        return executeSearch(searchDN, filter, attributes, scope, null, controlList);
    }

    /**
     * Runs a paged search, continuing from the page cookie of the previous search when there is one.
     */
    @Override
    public NamingEnumeration<SearchResult> pagedSearch(String searchDN, String filter, String[] attributes,
                                                       int scope, String sortKey, int limit) {
        List<Control> controlList = new ArrayList<Control>();
        try {
            // A limit of 0 disables paging.
            if (limit != 0) {
                // Reads the response controls of the last operation on this context, so the first
                // page of a new query must not follow an unfinished paged search on the same
                // connector.
                byte[] pageCookie = getPageCookie();
                if (pageCookie == null) {
                    controlList.add(new PagedResultsControl(limit, true));
                } else {
                    // Sending the previous cookie requests the next page; marking the control
                    // critical makes the server reject the search rather than silently ignore
                    // paging.
                    controlList.add(new PagedResultsControl(limit, pageCookie, true));
                }
            }
            return executeSearch(searchDN, filter, attributes, scope, sortKey, controlList);
        } catch (NamingException exc) {
            // getPageCookie and the paged control constructor can throw these, so they are mapped
            // the same way executeSearch maps its own failures.
            throw LdapUtils.newLDAPSearchException(exc);
        } catch (IOException exc) {
            throw new LdapSearchException(LdapErrorCode.LDAP_OPERATIONS_ERROR, exc);
        }
    }

    private NamingEnumeration<SearchResult> executeSearch(String searchDN,
                                                          String filter, String[] attributes, int scope,
                                                          String sortKey, List<Control> controlList) {
        try {
            // A sort control is added only when server-side sorting is enabled and the caller
            // passed a key, so a null key never yields an empty sort control.
            if (m_useSortKey && sortKey != null) {
                m_logger.trace("Serverside sorting is configured. Using sortKey: " + sortKey);
                controlList.add(new SortControl(sortKey, true));
            }

            // Specify the attributes for the search and set the scope filter.
            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(attributes);
            searchControls.setSearchScope(scope);

            m_logger.trace("Setting basic LDAP environment variables");

            m_logger.trace("Sending LDAP search query with filter: " + filter);
            // Request controls stay on the context, so each search replaces those of the one
            // before; an empty array clears paging and sorting.
            m_ldapContext.setRequestControls(controlList.toArray(new Control[controlList.size()]));
            NamingEnumeration<SearchResult> nameEnum = m_ldapContext.search(
                    searchDN, filter, searchControls);
            m_logger.trace("LDAP search query successfully recieved a response from the directory service");
            return nameEnum;
        } catch (NamingException exc) {
            throw LdapUtils.newLDAPSearchException(exc);
        } catch (IOException exc) {
            throw new LdapSearchException(LdapErrorCode.LDAP_OPERATIONS_ERROR, exc);
        }
    }

    /**
     * Drills down through the {@link LdapContext} to pull out the
     * PagedResultsResponseControl that tells us the stateful cookies from the
     * previous Pagination search.
     *
     * @return An opaque byte array that represents the state cookie from the
     * last search information in the LdapContext
     * @throws NamingException Thrown when there is a naming error with the directory
     */
    @Override
    public byte[] getPageCookie() throws NamingException {
        // Scans for the first paged-results response control; a null return means no paged search
        // ran before or the server sent no cookie.
        Control[] controls = m_ldapContext.getResponseControls();
        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
                    m_logger.trace("Paged Results for search query total size: " + prrc.getResultSize());
                    return prrc.getCookie();
                }
            }
        }
        return null;
    }

    @Override
    public void put(String key, String value) {
        m_env.put(key, value);
    }

    public String get(String key) {
        return m_env.get(key);
    }

    /**
     * Initializes the connection to the server and binds with the appropriate credentials needed
     */
    @Override
    public void initializeConnection() {
        try {
            if (m_useStartTls) {
                try {
                    // On the StartTLS path the context is created from the current environment,
                    // without the credentials set in the other branch; they are added after the
                    // upgrade below.
                    m_ldapContext = createContext();

                    m_logger.debug("Attempting to use StartTls");
                    m_tls = (StartTlsResponse) m_ldapContext.extendedOperation(new StartTlsRequest());
                    // Upgrades the existing connection to TLS with the same trust setup used for
                    // SSL connections.
                    m_tls.negotiate(SystemTrustSSLSocketFactory.getDefault());
                    m_logger.info("StartTls connection established, attempting simple bind");
                    m_env.put("com.sun.jndi.ldap.connect.pool", "false");
                    // Credentials are added to the live context's environment instead of m_env, so
                    // they are sent only over the upgraded connection.
                    m_ldapContext.addToEnvironment(Context.SECURITY_AUTHENTICATION, SIMPLE_BIND);
                    if (!Strings.isNullOrEmpty(m_username)) {
                        m_ldapContext.addToEnvironment(Context.SECURITY_PRINCIPAL, m_username);
                    }
                    if (!Strings.isNullOrEmpty(m_password)) {
                        m_ldapContext.addToEnvironment(Context.SECURITY_CREDENTIALS, m_password);
                    }
                    // Reconnecting with these settings performs the bind over the TLS connection.
                    m_ldapContext.reconnect(null);
                    m_logger.info("Simple bind with StartTls connection successful");
                } catch (IOException e) {
                    m_logger.debug("Simple bind with StartTls connection unsuccessful");
                    try {
                        // Close failures are only logged, so the handshake or I/O error is the one
                        // reported to the caller.
                        closeContext();
                    } catch (Exception ex) {
                        m_logger.warn("Error while closing context");
                    }
                    throw new LdapConnectException(LdapErrorCode.SSL_HANDSHAKE_EXCEPTION, e);
                }
            } else {
                // GSSAPI is chosen only outside StartTLS; that path always uses a simple bind.
                m_env.put(Context.SECURITY_AUTHENTICATION, m_isGSSAPI ? GSSAPI : SIMPLE_BIND);
                if (!Strings.isNullOrEmpty(m_username)) {
                    m_env.put(Context.SECURITY_PRINCIPAL, m_username);
                }
                if (!Strings.isNullOrEmpty(m_password)) {
                    m_env.put(Context.SECURITY_CREDENTIALS, m_password);
                }
                if (m_isSSL) {
                    // Must tell JNDI we are using SSL
                    m_env.put(Context.SECURITY_PROTOCOL, "ssl");
                    // JNDI loads this class by name and gets a factory through its static
                    // getDefault method.
                    m_env.put("java.naming.ldap.factory.socket", "com.elverel.ldap.SystemTrustSSLSocketFactory");
                }

                m_logger.info("Attempting to bind");
                // The bind happens when the context is created, so authentication errors surface
                // here as a NamingException.
                m_ldapContext = createContext();
            }
        } catch (NamingException exc) {
            throw LdapUtils.newLDAPConnectException(exc);
        }
    }

    @Override
    public void closeContext() {
        // Safe to call before initializeConnection; a null context is skipped. The field is not
        // cleared after closing.
        if (m_ldapContext != null) {
            try {
                m_ldapContext.close();
            } catch (NamingException exc) {
                throw LdapUtils.newLDAPConnectException(exc);
            }
        }
    }

    /**
     * Create an InitialLdapContext for the configured environment.
     */
    public InitialLdapContext createContext() throws NamingException {
        // Creates a context from the current m_env; with credentials present this also binds.
        return new InitialLdapContext(m_env, null);
    }
}
