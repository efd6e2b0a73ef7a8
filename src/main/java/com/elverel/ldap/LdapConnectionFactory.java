/*
 * Builds connected LDAP connectors from configuration. The constructor reads credentials, ports,
 * bind mode and Kerberos settings once. createConnector gives each connector its JNDI environment,
 * and initializeContext binds it either to the configured host or to servers found through DNS SRV
 * records, which are cached per domain. For GSSAPI, one GSSAPISession is created lazily and reused
 * for the configured account, while per-user logons and the getLdapConnection overload that takes
 * credentials log in separately. Discovery retries once with a forced DNS refresh before giving
 * up.
 */
package com.elverel.ldap;

import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.ldap.ILdapConnector;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.LdapConnectException;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConnectionFactory
{
    final Logger m_logger = LoggerFactory.getLogger(getClass());
    public static final String SIMPLE_BIND = "simple";
    public static final String GSSAPI = "GSSAPI";

    /**
     * Cache of the SRV attribute per domain name, filled by refreshServersInDomain; an existing
     * entry is replaced only on a forced refresh.
     */
    protected Map<String, Attribute> m_domainToServerMap;

    protected final long m_port;
    protected final String m_username;
    protected final String m_password;
    protected final String m_hostname;
    protected final String m_domain;
    protected final String m_guid;
    protected final String m_objectSid;
    protected final String m_customKerberosLoginConf;
    protected final String m_kerberosKeytabFilePath;
    protected final String m_kerberosPrincipal;
    protected final boolean m_isGSSAPI;
    protected final boolean m_isSSL;
    protected final boolean m_connectionPoolingEnabled;
    protected final boolean m_serverSideSort;
    protected final boolean m_useStartTLS;
    protected GSSAPISession m_gssapiSession;

    public LdapConnectionFactory(IAppConfig app)
    {
        initializeServerCache();

        m_username = app.getString("wgserver.domain.username");
        m_password = app.getString("wgserver.domain.password");
        m_hostname = app.getString("wgserver.domain.ldap.hostname");
        m_guid = app.getString("wgserver.domain.ldap.guid");
        m_objectSid = app.getString("wgserver.domain.ldap.user.objectsid");
        m_domain = app.getString("wgserver.domain.fqdn");
        m_serverSideSort = app.getBool("wgserver.domain.ldap.server_side_sorting");
        m_connectionPoolingEnabled = app.getBool("wgserver.domain.ldap.connectionpool.enabled");
        m_isGSSAPI = "gssapi".equals(app.getString("wgserver.domain.ldap.bind"));
        m_customKerberosLoginConf = app.getString("wgserver.domain.ldap.kerberos.login");
        m_kerberosKeytabFilePath = app.getString("wgserver.domain.ldap.kerberos.keytab");
        m_kerberosPrincipal = app.getString("wgserver.domain.ldap.principal");

        // A non-zero SSL port wins and turns SSL on: ssl_port 636 gives m_port 636 and m_isSSL
        // true, while ssl_port 0 with port 389 gives plain port 389 without SSL. A resulting port
        // of 0 lets each discovered server use its own port.
        long port = app.getLong("wgserver.domain.port");

        long sslPort = app.getLong("wgserver.domain.ssl_port");
        if (sslPort == 0)
        {
            m_logger.trace("No SSL port configured, SSL communication will not be used");

            // warn unless one of these holds:
            // (1) no domain username specified - used for the trusted-identity case when performing GSSAPI authentication
            //     - ie, when no need for using a Tableau Server monitor account
            // (2) GSSAPI authentication - for the gssapi case authenticating as a Tableau Server monitor account, would use a keytab
            // (3) Port specified
            if(!m_isGSSAPI && !Strings.isNullOrEmpty(m_username) && port == 0)
            {
                m_logger.warn("Warning: using username/password bind without SSL may mean the request is not secure where the request contents are sent in plain text");
            }

            m_port = port;
            m_isSSL = false;
        }
        else
        {
            m_logger.trace("SSL port configured, the SSL port will be used to communicate with directory service");

            m_port = sslPort;
            m_isSSL = true;
        }

        if(!m_isGSSAPI && (Strings.isNullOrEmpty(m_username) || Strings.isNullOrEmpty(m_password)))
        {
            m_logger.warn("Either the LDAP username or password is empty or not set. Server may not" +
                "be able to establish a secure connection or query the Identity Store.");
        }

        // StartTLS needs all three conditions: the setting enabled, the activedirectory directory
        // type and a bind that is not GSSAPI. The flag is fixed here for every connector this
        // factory creates.
        m_useStartTLS = app.getBool("wgserver.domain.ldap.starttls.enabled") &&
            "activedirectory".equals(app.getString("wgserver.domain.directoryservice.type")) &&
            (!m_isGSSAPI);

        if(m_useStartTLS)
        {
            m_logger.info("StartTLs communication will be used");
        }
    }

    /**
     * Without a custom Kerberos login configuration, the session also gets the principal and
     * keytab so it can fall back to a keytab login; with one, only the username and password are
     * passed. login runs before returning, so a failed Kerberos login throws here and no session
     * is returned.
     */
    protected GSSAPISession initializeGSSAPIConnection(String username, String password) {
        GSSAPISession gssapiSession;

        if(Strings.isNullOrEmpty(m_customKerberosLoginConf)) {
            gssapiSession = new GSSAPISession(username, password, m_kerberosPrincipal, m_kerberosKeytabFilePath);
        }
        else {
            gssapiSession = new GSSAPISession(username, password);
        }

        gssapiSession.login();
        return gssapiSession;
    }

    public void logonUser(ILdapUser user, String password)
            throws Exception
    {
        if(m_isGSSAPI)
        {
            new GSSAPILogonUserVerifier(
                user.getUsername() + "@" + user.getDomain().toUpperCase(),
                password,
                !Strings.isNullOrEmpty(m_customKerberosLoginConf)
            );
        }
        else {
            // The simple bind uses the user's distinguished name and the given password, never
            // GSSAPI. The context is closed right after a successful bind, and a failed bind
            // propagates out of initializeContext.
            ILdapConnector conn = createConnector(m_isSSL, user.getDistinguishedName(), password, false, null);
            initializeContext(conn, user.getDomain(), m_hostname, m_port);
            conn.closeContext();
        }
    }

    public ILdapConnector getLdapConnection(String domain)
    {
        // Always passes the configured host; initializeContext switches to discovery when that
        // host is empty or the domain is not the configured one.
        String hostname = m_hostname;

        m_logger.debug("Building Ldap Connector with Domain:" + domain + " Host: " + hostname);
        return initializeConnectorAndContext(domain, hostname);
    }

    public ILdapConnector getLdapConnection(String domain, String username, String password)
    {
        // Connects as getLdapConnection(domain) does, with the given credentials. Passing a null
        // session makes GSSAPI do a new Kerberos login.
        ILdapConnector connector = createConnector(m_isSSL, username, password, m_isGSSAPI, null);
        initializeContext(connector, domain, m_hostname, m_port);
        return connector;
    }

    /**
     * Makes two attempts: first with the cached server list, fetching it if the domain is not yet
     * cached, then with a list freshly queried from DNS. A NamingException from the lookup becomes
     * an LdapConnectException, while credential and SSL handshake failures from the inner loop are
     * not caught here and end both attempts.
     */
    protected boolean connectToDirectoryService(ILdapConnector connector, String domain, long port) {
        try
        {
            if(connectToDirectoryService(refreshServersInDomain(domain), connector, domain, port))
            {
                return true;
            }

            m_logger.warn("Failed to connect to any LDAP server in domain: " + domain);
            m_logger.info("Refreshing LDAP server list and retrying connections");

            return connectToDirectoryService(refreshServersInDomain(domain, true), connector, domain, port);
        }
        catch (NamingException exc)
        {
            throw LdapUtils.newLDAPConnectException(exc);
        }
    }

    /**
     * Tries servers in the order the iterable yields them and returns true at the first successful
     * initializeConnection, leaving that server's URL in the connector; an empty list returns
     * false. Invalid credentials and SSL handshake failures are rethrown at once, since the same
     * bind goes to every server. Other LdapConnectException codes move on to the next server
     * without logging, and any other exception is logged with the URL tried.
     */
    protected boolean connectToDirectoryService(LdapConnectionIterable servers,
                                                ILdapConnector connector,
                                                String domain,
                                                long port) {
        String url = null;

        for (LdapConnection connection : servers)
        {
            try
            {
                // A configured port overrides the server's own port, while a configured port of 0
                // takes it from the server record, so a record port of 389 gives 389.
                long serverPort = port == 0 ? connection.getPort() : port;
                url = LdapUtils.getLDAPUrl(serverPort, connection.getServerName());
                connector.put("java.naming.provider.url", url);

                connector.initializeConnection();
                m_logger.info("Successfully connected to LDAP server:" + url);
                return true;
            }
            catch (LdapConnectException e)
            {
                if (LdapErrorCode.LDAP_INVALID_CREDENTIALS.equals(e.getErrorCode()) ||
                        LdapErrorCode.SSL_HANDSHAKE_EXCEPTION.equals(e.getErrorCode()))
                {
                    m_logger.error("Authentication with LDAP server failed. The provided credentials or configuration are either incorrect or do not have the necessary permissions to bind. Exiting LDAP server search immediately");

                    throw e;
                }
            }
            catch (Exception e)
            {
                m_logger.warn("Failed to connect to LDAP server:" + url);
            }
        }
        return false;
    }

    protected ILdapConnector initializeConnectorAndContext(String domain, String hostname)
    {
        ILdapConnector conn;

        if(m_isGSSAPI && m_gssapiSession == null)
        {
            // With GSSAPI the Kerberos login happens on first use, once LdapSearchService has
            // pointed Kerberos at the configured krb5.conf; a failed login makes this call throw.
            m_gssapiSession = initializeGSSAPIConnection(m_username, m_password);
        }

        // Connectors for the configured account reuse m_gssapiSession, so they share one Kerberos
        // login for the life of this factory.
        conn = createConnector(m_isSSL,
                               m_username,
                               m_password,
                               m_isGSSAPI,
                               m_gssapiSession);

        initializeContext(conn, domain, hostname, m_port);
        return conn;
    }

    protected void initializeContext(ILdapConnector connector, String domain, String hostname, long port)
    {
        // A direct bind needs a configured host and a domain that matches the configured FQDN
        // ignoring case: configured corp.example.com with requested CORP.EXAMPLE.COM binds
        // straight to the host. Any other domain, or no host, goes through DNS discovery. An
        // exception from the direct bind propagates, with no fallback to discovery.
        if(!Strings.isNullOrEmpty(hostname) && m_domain.equalsIgnoreCase(domain))
        {
            m_logger.trace("Found hostname: " + hostname + " and default domain in config, using hostname to bind");

            String url = LdapUtils.getLDAPUrl(port, hostname);
            connector.put("java.naming.provider.url", url);

            connector.initializeConnection();
            m_logger.info("Success connecting to Domain Controller:" + url);
        }
        else
        {
            m_logger.trace("A hostname wasn't found for the primary domain, attempting to dynamically resolve hostname...");

            if(!connectToDirectoryService(connector, domain, port))
            {
                throw new LdapSearchException(LdapErrorCode.DYNAMIC_BIND_FAILED, "failed to connect to any ldap server");
            }
        }
    }

    protected ILdapConnector createConnector(boolean sslEnabled,
                                             String username,
                                             String password,
                                             boolean isGSSAPI,
                                             GSSAPISession gssapiSession)
    {
        ILdapConnector ldapConnector;
        if(isGSSAPI)
        {
            // A null session triggers a separate Kerberos login with the given username and
            // password instead of using the shared session.
            if(gssapiSession == null) {
                gssapiSession = initializeGSSAPIConnection(username, password);
            }
            ldapConnector = new GSSAPIConnectorWrapper(gssapiSession,
                    new TabLdapConnector(m_serverSideSort,
                            m_useStartTLS,
                            m_isSSL,
                            m_isGSSAPI,
                            username,
                            password));
        }
        else
        {
            ldapConnector = new TabLdapConnector(m_serverSideSort,
                                                 m_useStartTLS,
                                                 m_isSSL,
                                                 m_isGSSAPI,
                                                 username,
                                                 password);
        }

        // Environment common to both connector kinds: the standard LDAP context factory, referrals
        // ignored rather than followed, and JNDI connection pooling as configured.
        ldapConnector.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
        ldapConnector.put("java.naming.referral", "ignore");
        ldapConnector.put("com.sun.jndi.ldap.connect.pool", m_connectionPoolingEnabled ? "true" : "false");

        // Attributes named in java.naming.ldap.attributes.binary come back as byte arrays. Names
        // are space-separated, so objectGUID and objectSid give "objectGUID objectSid", and with
        // neither configured the property is not set.
        List<String> binaryAttributeNames = new ArrayList<String>();
        if (!Strings.isNullOrEmpty(m_guid))
        {
            binaryAttributeNames.add(m_guid);
        }

        if (!Strings.isNullOrEmpty(m_objectSid))
        {
            binaryAttributeNames.add(m_objectSid);
        }

        if (!binaryAttributeNames.isEmpty())
        {
            String delimitedBinaryAttributeNames = String.join(" ", binaryAttributeNames);
            ldapConnector.put("java.naming.ldap.attributes.binary", delimitedBinaryAttributeNames);
        }

        return ldapConnector;
    }

    protected void initializeServerCache()
    {
        m_domainToServerMap = new HashMap<String, Attribute>();
    }

    protected LdapConnectionIterable refreshServersInDomain(String domain) throws NamingException
    {
        // Uses the cache when an entry is present; only the forced refresh on the retry path
        // queries DNS again.
        return refreshServersInDomain(domain, false);
    }

    /**
     * Queries the SRV records of _ldap._tcp.<domain>, for example _ldap._tcp.corp.example.com, and
     * caches the srv attribute. The context is closed in finally even when the lookup throws, and
     * a NamingException leaves the old entry untouched. If the answer has no srv attribute, null
     * is cached and stays there until a forced refresh.
     */
    private LdapConnectionIterable refreshServersInDomain(String domain, boolean forceRefresh) throws NamingException
    {
        if (!m_domainToServerMap.containsKey(domain) || forceRefresh)
        {
            m_logger.info("Querying DNS server to refresh LDAP server list for domain: " + domain);
            DirContext ctx = new InitialContextFactory().build();
            try
            {
                m_domainToServerMap.put(domain, ctx.getAttributes("_ldap._tcp." + domain, new String[]{"SRV"}).get("srv"));
            }
            finally
            {
                ctx.close();
            }

            m_logger.info("LDAP server hostnames have been updated");
        }

        return new LdapConnectionIterable(m_domainToServerMap.get(domain));
    }
}
