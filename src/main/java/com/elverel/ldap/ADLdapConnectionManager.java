/*
 * Connects to an Active Directory domain while preferring the domain controllers of the client's
 * own site. The constructor reads the configuration to choose a hostname ranking strategy and a
 * site discovery strategy (CLDAP ping or subnet search), and to load per-domain LDAP port
 * overrides. For the configured domain, connectToDirectoryService fills m_preferredServers on
 * first use through refreshPreferredDomainControllers. That method ranks the domain's servers,
 * finds a site, then reads the site-specific SRV record. If the preferred list fails, it is
 * refreshed once and retried; other failures fall back to the parent's generic lookup. Only
 * invalid credentials stop the search.
 */
package com.elverel.ldap;

import com.google.common.collect.ImmutableMap;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.ldap.ILdapConnector;
import com.elverel.domain.ldap.LdapConnectException;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;

public class ADLdapConnectionManager extends LdapConnectionFactory {

   /**
    * Strategy used to rank the domain controller hostnames of a domain
    */
   protected final IActiveDirectoryHostnameRankingStrategy m_hostnameRankingStrategy;
   /**
    * Map containing custom ports configured for each domain
    */
   protected final Map<String, Integer> m_domainToPortMap;
   /**
    * SRV attribute of the site-specific record. An empty Optional means "not loaded yet", and
    * initializeServerCache resets it to that. A loaded attribute with size 0 makes
    * connectToDirectoryService skip the dynamic lookup entirely.
    */
   protected Optional<Attribute> m_preferredServers;
   /**
    * Builds the DirContext used only for the SRV lookup in refreshPreferredDomainControllers,
    * which closes it after each use.
    */
   protected IDirContextFactory m_dirContextFactory;
   public static final String WGSERVER_LDAP_DOMAIN_CUSTOM_PORTS = "wgserver.domain.ldap.domain_custom_ports";
   public static final String WGSERVER_LDAP_HOSTNAME_RANKING_STRATEGY = "wgserver.domain.ldap.hostname_ranking_strategy";
   public static final String WGSERVER_LDAP_UDP_PORT = "wgserver.domain.ldap.udp_port";
   public static final String WGSERVER_LDAP_DOMAIN_CUSTOM_UDP_PORTS = "wgserver.domain.ldap.domain_custom_udp_ports";

   public static final String WGSERVER_LDAP_DOMAIN_SITE_DISCOVERY_STRATEGY =
      "wgserver.domain.ldap.site_discovery_strategy";

   public static final String WGSERVER_LDAP_DOMAIN_CLDAP_PING_RECEIVE_TIMEOUT_IN_SECONDS =
      "wgserver.domain.ldap.cldap_ping.receive_timeout_in_seconds";

   public static final String WGSERVER_LDAP_DOMAIN_CLDAP_PING_STRATEGY_TIMEOUT_IN_SECONDS =
      "wgserver.domain.ldap.cldap_ping.strategy_timeout_in_seconds";

   private final IActiveDirectorySiteDiscoveryStrategy m_activeDirectorySiteDiscoveryStrategy;
   private static final int MAXIMUM_SRV_HOSTNAMES = 41;
   /**
    * Keys are matched against the trimmed, lowercased configuration value, so they must stay
    * lowercase.
    */
   private static final Map<String, IActiveDirectoryHostnameRankingStrategy> HOSTNAME_RANKING_STRATEGY_MAP =
      ImmutableMap.of(
        "isreachable", new ActiveDirectoryIsReachableHostnameRankingStrategy(),
        "srv", new ActiveDirectorySrvRecordHostnameRankingStrategy(MAXIMUM_SRV_HOSTNAMES)
      );

   /**
    * Build this ldap connection from the configuration
    */
   public ADLdapConnectionManager(IAppConfig app, IDirContextFactory dirContextFactory) {
      super(app);
      m_dirContextFactory = dirContextFactory;
      // Trimmed and lowercased first, so " SRV " selects "srv"; any value not in the map fails
      // construction with IllegalArgumentException.
      String hostnameRankingStrategy = app.getString(WGSERVER_LDAP_HOSTNAME_RANKING_STRATEGY).trim().toLowerCase();
      if (!HOSTNAME_RANKING_STRATEGY_MAP.containsKey(hostnameRankingStrategy)) {
         throw new IllegalArgumentException("Unknown hostname ranking strategy: " + hostnameRankingStrategy);
      }

      m_hostnameRankingStrategy = HOSTNAME_RANKING_STRATEGY_MAP.get(hostnameRankingStrategy);

      // Entries are split on commas and each key/port pair on colons. connectToDirectoryService
      // and getActiveDirectorySite look keys up with domain.toLowerCase(), so only lowercase keys
      // ever match.
      m_domainToPortMap = app.getPropertyAsMap(WGSERVER_LDAP_DOMAIN_CUSTOM_PORTS, String.class, Integer.class, ",",
                                               ":");

      String siteDiscoveryStrategy = app.getString(WGSERVER_LDAP_DOMAIN_SITE_DISCOVERY_STRATEGY).toLowerCase().trim();
      // Every branch either assigns the final strategy field or throws, so the constructor never
      // returns with it unset. The "cldap" branch also needs the UDP port, the per-domain UDP
      // overrides and two timeouts given in seconds.
      switch (siteDiscoveryStrategy) {
         case "cldap":
            final Map<String, Integer> domainToUdpPortMap =
              app.getPropertyAsMap(WGSERVER_LDAP_DOMAIN_CUSTOM_UDP_PORTS, String.class, Integer.class, ",",
                                   ":");

            int udpPort = app.getInt(WGSERVER_LDAP_UDP_PORT);

            final long cldapPingReceiveTimeoutInSeconds =
              app.getLong(WGSERVER_LDAP_DOMAIN_CLDAP_PING_RECEIVE_TIMEOUT_IN_SECONDS);

            final long cldapPingStrategyTimeoutInSeconds =
              app.getLong(WGSERVER_LDAP_DOMAIN_CLDAP_PING_STRATEGY_TIMEOUT_IN_SECONDS);

            m_activeDirectorySiteDiscoveryStrategy =
              new ActiveDirectoryCldapPingSiteDiscoveryStrategy(udpPort, domainToUdpPortMap,
                                                                Duration.ofSeconds(cldapPingReceiveTimeoutInSeconds),
                                                                Duration.ofSeconds(cldapPingStrategyTimeoutInSeconds));
            break;
         case "subnet":
            m_activeDirectorySiteDiscoveryStrategy = new ActiveDirectorySubnetSearchDiscoveryStrategy();
            break;
         default:
            throw new IllegalArgumentException("Unknown site discovery strategy: " + siteDiscoveryStrategy);
      }
   }

   @Override
   protected void initializeServerCache() {
      // Clearing the preferred list after the parent's reset forces the next connect for m_domain
      // to rediscover the site.
      super.initializeServerCache();
      m_preferredServers = Optional.empty();
   }

   /**
    * The incoming port is ignored; customLdapPort, which is 0 when the domain has no override, is
    * used on every path. On the first call for m_domain, refresh(false) loads the list and the
    * preferred servers are tried. If they fail, refresh(true) reloads the list and they are tried
    * once more. Any exception during these steps falls back to the parent's generic lookup. Other
    * domains always take the generic lookup.
    */
   @Override
   protected boolean connectToDirectoryService(ILdapConnector connector, String domain, long port) {
      // Check if custom port is set for a given domain
      long customLdapPort = m_domainToPortMap.getOrDefault(domain.toLowerCase(), 0);
      m_logger.debug(String.format("LDAP port %d is used for domain: %s", customLdapPort, domain));
      // If current domain is used then a dynamic reference lookup is attempted for active directory
      if (m_domain.equals(domain)
          && (!m_preferredServers.isPresent() || m_preferredServers.get().size() != 0)) {

         try {
            refreshPreferredDomainControllers(
              false); //this should load the property if this is the first time this is being executed
         } catch (LdapConnectException e) {
            // A credential failure is rethrown instead of falling back, so the caller sees the
            // bind error and no other server is tried.
            if (LdapErrorCode.LDAP_INVALID_CREDENTIALS.equals(e.getErrorCode())) {
               m_logger.error(
                 "Authentication with domain controller failed."
                 + " The provided credentials are either incorrect or do not have the necessary permissions to bind."
                 + " Exiting domain controller search.");
               throw e;
            }
            m_logger.error("Initial dynamic bind using domain controller subnet failed, will attempt generic ldap dns lookup", e);
            return super.connectToDirectoryService(connector, domain, customLdapPort);
         } catch (Exception e) {
            m_logger.error(
              "Initial dynamic bind using domain controller subnet failed, " +
              "will attempt generic ldap dns lookup to find a ldap server",
              e);
            return super.connectToDirectoryService(connector, domain, customLdapPort);
         }

         // get() cannot be empty here. refresh(false) either returns early because the list was
         // already present, or sets it before returning, or throws.
         if (!super.connectToDirectoryService(new LdapConnectionIterable(m_preferredServers.get()), connector, domain,
                                              customLdapPort)) {
            m_logger.warn("Failed to use preferred list of domain controllers. Refreshing list and retrying");
            try {
               //run again if there was a failure with a successful cache load.
               refreshPreferredDomainControllers(true);
               return super.connectToDirectoryService(new LdapConnectionIterable(m_preferredServers.get()), connector,
                                                      domain,
                                                      customLdapPort);

            } catch (Exception e) {
               m_logger.error(
                 "Dynamic bind using domain controller subnet failed, will attempt generic ldap dns lookup to find a "
                 +
                 "ldap server");
               return super.connectToDirectoryService(connector, domain, customLdapPort);
            }
         }
         // Reached only when the first attempt over the preferred list succeeded.
         return true;
      }

     //not target active domain here to try regular lookup.
      return super.connectToDirectoryService(connector, domain, customLdapPort);

   }

   @Override
   protected ILdapConnector createConnector(boolean sslEnabled, String username, String password, boolean isGSSAPI,
                                            GSSAPISession gssapiSession) {
      ILdapConnector connector = super.createConnector(sslEnabled, username, password, isGSSAPI,
                                                       gssapiSession);
      // objectGUID and objectSid are joined with a space because the JNDI binary-attributes
      // property takes a space-separated list. ADSchemaConfiguration reads both through
      // readGUIDAttribute and readSidAttribute.
      String delimitedBinaryAttributeNames = String.join(" ",
                                                         Arrays.asList(
                                                           "objectGUID",
                                                           "objectSid"));
      //add binary attribute names so JNDI returns them as byte arrays
      connector
        .put("java.naming.ldap.attributes.binary", delimitedBinaryAttributeNames);

      return connector;
   }

   /**
    * Does nothing when a list is loaded and forceRefresh is false. Otherwise it has three
    * outcomes: on success it replaces m_preferredServers and returns; an invalid-credentials
    * LdapConnectException is rethrown; a null site or any other failure leaves the field unchanged
    * and ends in LdapSearchException.
    */
   private void refreshPreferredDomainControllers(boolean forceRefresh) throws Exception {
      //obtain domain controller list
      if (!m_preferredServers.isPresent() || forceRefresh) {
         final List<String> rankedHostnames =
           m_hostnameRankingStrategy.rankHostnames(refreshServersInDomain(m_domain));

         //determine the site of the domain using the ranked domain controllers
         try {
            final SiteCoordinate siteCoordinate =
              m_activeDirectorySiteDiscoveryStrategy.getSiteCoordinateForDomain(m_domain, rankedHostnames);
            if (null != siteCoordinate) {
               //use subnet and formulate the preferred dc list
               final DirContext ctx = m_dirContextFactory.build();
               try {
                  // For client site S1 and domain d.local, the queried name is
                  // _ldap._tcp.S1._sites.dc._msdcs.d.local, and its SRV attribute becomes the
                  // preferred list.
                  m_preferredServers = Optional.of(
                    ctx.getAttributes(
                      String.format("_ldap._tcp.%s._sites.dc._msdcs.%s", siteCoordinate.getClientSite(),
                                    siteCoordinate.getDomainFqdn()),
                      new String[] {
                        "SRV"
                      })
                      .get("srv")
                  );
               } finally {
                  // Closed in finally so the context is released even when the lookup throws.
                  ctx.close();
               }
               m_logger.info(String.format("Success: preferred domain controller list acquired/refreshed using "
                                           + "hostname=%s", siteCoordinate.getDomainControllerHostname()));
               return;
            } else {
               m_logger.warn("Unable to determine site for domainFqdn={}", m_domain);
            }
         } catch (Exception e) {
            if (e instanceof LdapConnectException) {
               final IErrorCode errorCode = ((LdapConnectException)e).getErrorCode();
               if (LdapErrorCode.LDAP_INVALID_CREDENTIALS.equals(errorCode)) {
                  m_logger.warn("Credential failure while determining site for domainFqdn={}", m_domain, e);
                  throw e;
               }
            }
            m_logger.warn("Failure while determining site for domainFqdn={}", m_domain, e);
         }
         // Reached after a null site coordinate or a swallowed non-credential failure.
         throw new LdapSearchException(LdapErrorCode.LDAP_OPERATIONS_ERROR,
                                       "No domain controller records deemed available to determine site");
      }
   }

   /**
    * Binds a fresh connector directly to one controller, using the domain's custom port. It then
    * walks every non-loopback interface address and searches for an AD subnet object whose cn is
    * the network address derived by CIDRUtils followed by "/prefix". The first non-empty result is
    * returned; null means no interface matched. Bind failures propagate to the caller.
    */
   private NamingEnumeration<SearchResult> getActiveDirectorySite(final String domain, final String hostname)
      throws Exception {
      final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
      NamingEnumeration<SearchResult> result = null;
      //bind to the domain controller subnet (vs to the AD domain)

      ILdapConnector connector =
        createConnector(m_isSSL, m_username, m_password, m_isGSSAPI, null);
      long customLdapPort = m_domainToPortMap.getOrDefault(domain.toLowerCase(), 0);
      m_logger.debug(String.format("LDAP port: %d is used for domain: %s", customLdapPort, domain));
      // The provider URL names the single hostname, so the bind goes to that controller rather
      // than to the domain as a whole.
      connector.put(Context.PROVIDER_URL, LdapUtils.getLDAPUrl(customLdapPort, hostname));


      //connect to the domain controller
      connector.initializeConnection();

      //lookup the subnet record and find the site record
      while (en.hasMoreElements()) {
         final NetworkInterface intf = en.nextElement();
         if (intf.isLoopback()) {
            continue;
         }
         for (InterfaceAddress intaddr : intf.getInterfaceAddresses()) {
            final CIDRUtils utils =
              new CIDRUtils(String.format("%s/%s", intaddr.getAddress().getHostAddress(),
                                          intaddr.getNetworkPrefixLength()));
            final String ip = String.format("%s/%s", utils.getNetworkAddress(), intaddr.getNetworkPrefixLength());
            m_logger.debug("Querying for ip={}", ip);
            // Searches one level under cn=Subnets,cn=Sites,cn=Configuration beneath the domain's
            // DN and asks only for siteObject.
            result = connector.search(
              "cn=Subnets,cn=Sites,cn=Configuration," + LdapUtils.makeDn(domain),
              String.format("(&(objectClass=subnet)(cn=%s))", ip),
              new String[] {
                "siteObject"
              },
              SearchControls.ONELEVEL_SCOPE);
            if (result != null && result.hasMoreElements()) {
               return result;
            }
         }
      }
      return null;
   }

   /**
    * Tries the ranked controllers in order and returns the first one whose subnet match yields
    * both a site and a domain. Invalid credentials are rethrown; other errors are logged and the
    * next controller is tried. Returns null when the list is empty or no controller matches.
    */
   private class ActiveDirectorySubnetSearchDiscoveryStrategy implements
                                                              IActiveDirectorySiteDiscoveryStrategy {

      @Override
      public SiteCoordinate getSiteCoordinateForDomain(String domainFqdn, List<String> domainControllerList)
         throws Exception {
         for (String domainControllerHostname : domainControllerList) {
            try {
               final NamingEnumeration<SearchResult> resultEnumeration =
                 getActiveDirectorySite(domainFqdn, domainControllerHostname);

               if (resultEnumeration != null && resultEnumeration.hasMoreElements()) {
                  // siteObject holds a DN such as CN=S1,CN=Sites,...; the site is its first CN,
                  // and hostDomain is what computeDomain derives from the same DN.
                  final String dn = resultEnumeration.next().getAttributes().get("siteobject").get().toString();
                  final String site = LdapUtils.getFirstCNFromDistinguishedName(dn);
                  final String hostDomain = LdapUtils.computeDomain(dn);
                  if (StringUtils.isEmpty(site) || StringUtils.isEmpty(hostDomain)) {
                     continue;
                  }
                  final SiteCoordinate siteCoordinate =
                    SiteCoordinate.of(site, hostDomain, domainControllerHostname);
                  m_logger.info("Found siteCoordinate={}", siteCoordinate);
                  return siteCoordinate;
               } else {
                  m_logger
                    .warn("Empty domain controller list for domainFqdn={}, domainControllerHostname={}",
                          m_domain, domainControllerHostname);
               }
            } catch (Exception e) {
               if (e instanceof LdapConnectException) {
                  final IErrorCode errorCode = ((LdapConnectException)e).getErrorCode();
                  if (LdapErrorCode.LDAP_INVALID_CREDENTIALS.equals(errorCode)) {
                     throw e;
                  }
               }
               m_logger
                 .warn("Failure while determining site for domainFqdn={}, domainControllerHostname={}",
                       m_domain, domainControllerHostname, e);
            }
         }

         return null;
      }
   }
}
