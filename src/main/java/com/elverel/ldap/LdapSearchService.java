/*
 * Answers user and group lookups, sign-ins and group-membership walks against a directory server
 * over JNDI, and checks each domain against an accept-list strategy before any search connection
 * is opened. The constructor reads all settings once and sets process-wide authentication
 * properties. Each public call then builds a SearchSetup, whose base DN depends on the directory
 * type, and derives a filter from the schema configuration. It then either searches once on a
 * connection it closes itself, or hands the connection to a paged iterable that the caller
 * consumes. Membership walks go breadth-first over nested groups, resolving member DNs to users
 * and groups and reporting each one to a caller-supplied visitor.
 */
package com.elverel.ldap;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.tableau.certificates.CertificateUtils;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.ldap.ILdapConnector;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapGroupIterable;
import com.elverel.domain.ldap.ILdapObject;
import com.elverel.domain.ldap.ILdapObjectIterable;
import com.elverel.domain.ldap.ILdapSchemaConfiguration;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.ILdapUserIterable;
import com.elverel.domain.ldap.ILdapUsersInGroupVisitor;
import com.elverel.domain.ldap.LdapConnectException;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;
import com.elverel.domain.ldap.LdapUserException;
import com.elverel.domain.ldap.SearchSetup;
import com.elverel.ldap.acceptlist.ILdapAcceptListStrategy;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No field is reassigned after construction, so every call opens and closes its own connections
 * and keeps no per-call state in fields.
 */
public class LdapSearchService implements ILdapSearchService {
  /**
   * Instance logger named after the runtime class, so a subclass logs under its own name.
   */
  final Logger m_logger = LoggerFactory.getLogger(getClass());

  private final IAppConfig m_app;
  private final ILdapSchemaConfiguration m_schemaConfig;
  /**
   * Matches a ranged member attribute key returned by the server; group 2 is the upper index of
   * the page just received.
   */
  private final Pattern m_dnPattern;
  private final String m_defaultDomain;
  /**
   * Used in place of the caller's root only when the directory type is OPENLDAP_TYPE; falls back
   * to m_defaultRoot when unset.
   */
  private final String m_groupBaseDn;
  private final String m_userBaseDn;
  private final String m_defaultRoot;
  private LdapConnectionFactory m_connectionManager;
  private final ILdapAcceptListStrategy m_acceptListStrategy;
  /**
   * Compared against AD_TYPE and OPENLDAP_TYPE; any other value gets the generic search setup and
   * no ranged member requests.
   */
  private final String m_authType;
  /**
   * Serves both as the width of each member range request and as the page limit for paged searches
   * when range retrieval is supported.
   */
  private int m_pageSize;

  private static final String AD_TYPE = "activedirectory";
  private static final String OPENLDAP_TYPE = "openldap";

  /**
   * Reads every setting up front, so a missing or unreadable Kerberos file makes construction
   * throw instead of failing at a later search.
   */
  public LdapSearchService(IAppConfig app, ILdapSchemaConfiguration schemaConfig, LdapConnectionFactory ldapConnectionFactory) {
    m_app = app;
    m_schemaConfig = schemaConfig;
    m_connectionManager = ldapConnectionFactory;

    // Precedence for the strategy name is the schema configuration, then the
    // whitelist_strategy_name property if present, then accept_list_strategy_name.
    String acceptListStrategyName = m_schemaConfig.getAcceptListStrategyName();
    if (acceptListStrategyName == null) {
      Optional<String> acceptListStrategyNameLegacy = m_app.getProperty("wgserver.domain.whitelist_strategy_name", String.class);
      if (acceptListStrategyNameLegacy.isPresent()) {
        m_logger.info("Found legacy accept list strategy name; using=" + acceptListStrategyNameLegacy.get());
        acceptListStrategyName = acceptListStrategyNameLegacy.get();
      } else {
        acceptListStrategyName = m_app.getString("wgserver.domain.accept_list_strategy_name");
      }
    }

    // Built before any connection is requested, because every getLdapConnection call consults it.
    m_acceptListStrategy = ILdapAcceptListStrategy.build(acceptListStrategyName, m_app, m_connectionManager);

    m_defaultDomain = m_app.getString("wgserver.domain.fqdn");

    String root = m_app.getString("wgserver.domain.ldap.root");
    String userBaseDn = m_app.getString("wgserver.domain.ldap.user.baseDn");
    String groupBaseDn = m_app.getString("wgserver.domain.ldap.group.baseDn");

    // A null or empty root falls back to a DN built from the fully qualified domain, and the user
    // and group base DNs fall back to that root, so with nothing set all three equal makeDn(fqdn).
    m_defaultRoot = Strings.isNullOrEmpty(root) ? LdapUtils.makeDn(m_defaultDomain) : root;
    m_userBaseDn = Strings.isNullOrEmpty(userBaseDn) ? m_defaultRoot : userBaseDn;
    m_groupBaseDn = Strings.isNullOrEmpty(groupBaseDn) ? m_defaultRoot : groupBaseDn;
    m_logger.info("Establishing LDAP connection to domain: " + m_defaultDomain);

    // Must run after m_app is assigned because it reads bind settings from it; it changes JVM-wide
    // system properties, so its effect is shared by every LDAP context in the process.
    setupAuthenticationEnvironment();

    m_authType = m_app.getString("wgserver.domain.directoryservice.type");
     /*
      * Look for strings like this 'member;range=0-1499'. When a Group LDAP search
      * is performed, the retrieved 'member' attribute may be truncated if more than
      * 1500 members are present. This Regex can find the next starting and ending indexes
      * for the member attribute.
      */
    m_dnPattern = Pattern.compile(m_schemaConfig.getMemberAttr() + ";range=(\\d+)-(\\d+)");
    m_pageSize = m_app.getInt("wgserver.domain.ldap.members.retrieval.page.size");
  }

  /*
  * Set the kerberos file locations for authentication environment
  */
  protected void setupAuthenticationEnvironment() {
    Properties props = System.getProperties();
    // "plain ssl" lets the JNDI LDAP provider pool SSL connections as well as plain ones.
    props.setProperty("com.sun.jndi.ldap.connect.pool.protocol", "plain ssl");

    // Kerberos settings are touched only when the bind mode is exactly "gssapi"; the login
    // configuration is optional, but krb5.conf is required and getConfigurationFilePath throws if
    // it is absent or unreadable.
    if ("gssapi".equals(m_app.getString("wgserver.domain.ldap.bind"))) {
      m_logger.debug("Loading GSSAPI authentication properties.");
      String customKerbConfig = m_app.getString("wgserver.domain.ldap.kerberos.login");
      if (!Strings.isNullOrEmpty(customKerbConfig)) {
        // The same key is read again through getConfigurationFilePath so that its file checks are
        // applied to the path.
        String loginConf = getConfigurationFilePath("wgserver.domain.ldap.kerberos.login");
        props.setProperty("java.security.auth.login.config", loginConf);
        m_logger.debug("GSSAPI authentication login.conf: " + loginConf);
      }
      String krb5Conf = getConfigurationFilePath("wgserver.domain.ldap.kerberos.conf");
      props.setProperty("java.security.krb5.conf", krb5Conf);
      m_logger.debug("GSSAPI authentication krb5.conf: " + krb5Conf);

      // Reloads the JAAS login configuration so that the login config path set above takes effect
      // even if a Configuration was already loaded.
      Configuration.getConfiguration().refresh();
    }
  }

  /**
   * Both overloads check the accept list first, so a rejected domain throws LdapConnectException
   * before the factory is asked for a connection.
   */
  private ILdapConnector getLdapConnection(String domain) {
    throwIfDomainNotAcceptListed(domain);
    return m_connectionManager.getLdapConnection(domain);
  }

  /**
   * Binds with the caller-supplied credentials instead of the factory's default ones.
   */
  private ILdapConnector getLdapConnection(String domain, String username, String password) {
    throwIfDomainNotAcceptListed(domain);
    return m_connectionManager.getLdapConnection(domain, username, password);
  }

  private void throwIfDomainNotAcceptListed(String domain) {
    if (!m_acceptListStrategy.isAcceptListed(domain)) {
      m_logger.warn(String.format("Domain=%s not in accept list; connection attempt rejected", domain));
      throw new LdapConnectException(LdapErrorCode.DOMAIN_NOT_ACCEPT_LISTED,
                                     String.format("Domain=%s not in accept list", domain));
    }
  }

  /**
   * Every failure path collapses to null: an empty password, an unknown user, a non-unique match,
   * a failed search or a failed bind is only logged.
   */
  @Override
  public ILdapUser logonUser(String qualifiedUserName, String password) {
    ILdapUser user = null;
    try {
      // LDAP treats a simple bind with an empty password as an unauthenticated bind, which servers
      // may accept, so it is rejected before the directory is contacted.
      if (Strings.isNullOrEmpty(password)) {
        throw new IllegalArgumentException(
            "No password was provided. login attempt for: " + qualifiedUserName);
      }

      // The lookup uses the service connection and the default root; more than one match throws
      // LdapSearchException, which the catch below turns into null.
      user = findUser(qualifiedUserName);

      //Make sure we have found the user already before binding.
      if (user == null) {
        throw new LdapUserException(LdapErrorCode.USER_NOT_FOUND,
                                    "User: " + qualifiedUserName + " could not be found");
      } else {
        m_logger.trace("user: " + qualifiedUserName + " was successfully found in the directory service");
      }

      m_logger.trace("attempting username/password bind for " + qualifiedUserName);
      // Perform login for user using its distinguished name and the password.
      m_connectionManager.logonUser(user, password);
      m_logger.trace("username/password bind for " + qualifiedUserName + " was successful");
    } catch (Exception e) {
      // log error with the exception's message
      m_logger.error("Sign in for user failed: " + e);
      return null;
    }

    return user;
  }

  @Override
  public ILdapUser findUser(String domain, String nameInCertificate, byte[] certificate) {
    // The hex-formatted certificate becomes the search string under the DN built from the given
    // domain. For OPENLDAP_TYPE the user base DN is used instead. Only the name in the certificate
    // is logged, so the hex search string stays out of the log.
    String certificateFormattedInHex = CertificateUtils.getCertificateFormattedInHex(certificate);
    SearchSetup searchSetup = getUserSearchSetup(LdapUtils.makeDn(domain), certificateFormattedInHex);
    logCertificateSearch(searchSetup, nameInCertificate, "findUser");
    return findUser(searchSetup, m_schemaConfig.getUserCertificateSearchFilter(searchSetup));
  }

  @Override
  public ILdapUser findUser(String userSearchString) {
    // Searches the default root, or the user base DN for OPENLDAP_TYPE; returns null on no match
    // and throws on more than one.
    SearchSetup searchSetup = getUserSearchSetup(m_defaultRoot, userSearchString);
    return findUser(searchSetup, m_schemaConfig.getUserSearchFilter(searchSetup));
  }

  @Override
  public ILdapUser findUserUsingCredentials(String username, String password, String userSearchString) {
    // Same search as findUser(String), but on a connection bound as the given user; the result
    // enumeration is read and closed before the finally closes this connection.
    SearchSetup searchSetup = getUserSearchSetup(m_defaultRoot, userSearchString);
    ILdapConnector conn = null;
    try {
      conn = getLdapConnection(searchSetup.searchDomain, username, password);
      return findUser(conn.search(searchSetup.searchDn, m_schemaConfig.getUserSearchFilter(searchSetup),
                                  LdapUtils.getAttributes(m_schemaConfig.getUserAttrs()), SearchControls.SUBTREE_SCOPE),
                      userSearchString);
    } finally {
      closeConnectorQuietly(conn);
    }
  }

  @Override
  public ILdapUserIterable findUsersBasedOnLegacyIdentityInformation(String username, String domain) {
    // Only the username feeds both the filter and the search setup. The iterable is lazy and
    // receives the connection through its LdapPageSearcher, so nothing is closed here; this class
    // releases such connections by closing the iterable, as visitDynamicGroup does.
    SearchSetup searchSetup = getUserSearchSetup(LdapUtils.makeDn(domain), username);
    String filter = m_schemaConfig.getFilterToSearchForUsersBasedOnLegacyIdentityInformation(username);
    logSearch(searchSetup, filter, username, "findUsersBasedOnLegacyIdentityInformation");
    return new LdapUserIterable(m_schemaConfig, new LdapPageSearcher(getLdapConnection(searchSetup.searchDomain), searchSetup.searchDn,
                                                                     filter, LdapUtils.getAttributes(m_schemaConfig.getUserAttrs()),
                                                                     SearchControls.SUBTREE_SCOPE,
                                                                     m_schemaConfig.getUserUsername(), getPageLimit()));
  }

  /**
   * Main search method for uniquely identifiable users.
   *
   * @param searchSetup
   * @param filter
   *
   * @return the first (and only, if unique) LDAP user object found
   */
  private ILdapUser findUser(SearchSetup searchSetup, String filter) {
    ILdapConnector conn = null;
    try {
      m_logger.debug("Get Ldap Connection for " + searchSetup.searchDomain);
      // Throws for a domain outside the accept list before anything is searched.
      conn = getLdapConnection(searchSetup.searchDomain);

      // The guard avoids joining the attribute list and building the multi-line message when debug
      // is off; skipNulls drops null attribute names.
      if (m_logger.isDebugEnabled()) {
        m_logger.debug("Querying LDAP user with "
                       + System.lineSeparator()
                       + "searchDn:" + searchSetup.searchDn
                       + System.lineSeparator()
                       + "filter:" + filter
                       + System.lineSeparator()
                       + "userAttributes:" + (Joiner.on(",").skipNulls().join(m_schemaConfig.getUserAttrs()))
                       + System.lineSeparator()
                       + "search:" + searchSetup.searchString);
      }

      NamingEnumeration<SearchResult> result = conn.search(searchSetup.searchDn, filter,
                                                           LdapUtils.getAttributes(m_schemaConfig.getUserAttrs()),
                                                           SearchControls.SUBTREE_SCOPE);

      // The inner findUser closes the result enumeration before this finally closes the
      // connection.
      return findUser(result, searchSetup.searchString);
    } finally {
      closeConnectorQuietly(conn);
    }
  }

  /**
   * Zero results give null and one result gives that user. With more, each extra entry is built
   * and logged as a duplicate, and then NOT_UNIQUE_USER_SEARCH is thrown. For example, three
   * matches give three error lines followed by the exception. Only the first entry is built with
   * the search string.
   */
  private ILdapUser findUser(NamingEnumeration<SearchResult> result, String searchString) {
    try {
      try {
        if (result.hasMoreElements()) {
          SearchResult sr = result.next();
          ILdapUser user = m_schemaConfig.createLdapUser(sr, searchString);
          m_logger.debug("Found LDAP user" + user.getDisplayName());
          if (result.hasMoreElements()) {
            logDuplicateUser(user);
            while (result.hasMoreElements()) {
              user = m_schemaConfig.createLdapUser(result.next());
              logDuplicateUser(user);
            }
            throw new LdapSearchException(LdapErrorCode.NOT_UNIQUE_USER_SEARCH,
                                          "Non unique result: " + searchString);
          }

          return user;
        }
      } catch (NamingException exc) {
        // LdapSearchException is thrown from methods without a throws clause, so it is unchecked
        // and callers never see the checked NamingException.
        throw LdapUtils.newLDAPSearchException(exc);
      }
    } finally {
      closeSearchResultsQuietly(result);
    }
    // Reached only when the enumeration was empty.
    return null;
  }

  @Override
  public ILdapUserIterable findUsers(String userSearchString) {
    SearchSetup searchSetup = getUserSearchSetup(m_defaultRoot, userSearchString);
    String filter = m_schemaConfig.getUserSearchFilter(searchSetup);
    logSearch(searchSetup, filter, userSearchString, "findUsers");

    // Nothing is read until the iterable is iterated; the username attribute name is handed to the
    // page searcher along with the page limit.
    return new LdapUserIterable(m_schemaConfig,
                                new LdapPageSearcher(getLdapConnection(searchSetup.searchDomain), searchSetup.searchDn,
                                                     filter, LdapUtils.getAttributes(m_schemaConfig.getUserAttrs()),
                                                     SearchControls.SUBTREE_SCOPE, m_schemaConfig.getUserUsername(),
                                                     getPageLimit()));
  }

  @Override
  public long countUsers(String userSearchString) {
    // Walks the whole iterable, fetching every page, so the cost grows with the number of matches.
    return countItemsInIterable(findUsers(userSearchString).iterator());
  }

  @Override
  public ILdapGroup findGroup(String groupSearchString) {
    // Follows the same rule as findUser: null for no match, the group for one match, and
    // NOT_UNIQUE_GROUP_SEARCH after logging every entry when there are several.
    SearchSetup searchSetup = getGroupSearchSetup(m_defaultRoot, groupSearchString);
    NamingEnumeration<SearchResult> result = null;
    ILdapConnector conn = null;

    try {
      try {
        String filter = m_schemaConfig.getGroupSearchFilter(searchSetup);
        logSearch(searchSetup, filter, groupSearchString, "findGroup");
        conn = getLdapConnection(searchSetup.searchDomain);
        result = conn.search(searchSetup.searchDn,
                             filter,
                             LdapUtils.getAttributes(m_schemaConfig.getGroupAttrs()),
                             SearchControls.SUBTREE_SCOPE);

        if (result.hasMoreElements()) {
          SearchResult sr = result.next();
          ILdapGroup group = m_schemaConfig.createLdapGroup(sr);
          if (result.hasMoreElements()) {
            logDuplicateGroup(group);
            while (result.hasMoreElements()) {
              group = m_schemaConfig.createLdapGroup(result.next());
              logDuplicateGroup(group);
            }
            throw new LdapSearchException(LdapErrorCode.NOT_UNIQUE_GROUP_SEARCH,
                                          "Non unique result: " + groupSearchString);
          }
          return group;
        } else {
          return null;
        }
      } catch (NamingException exc) {
        throw LdapUtils.newLDAPSearchException(exc);
      }
    } finally {
      // The result is closed before its connection; both helpers accept null when the failure came
      // before assignment.
      closeSearchResultsQuietly(result);
      closeConnectorQuietly(conn);
    }
  }

  @Override
  public ILdapGroupIterable findGroups(String groupSearchString) {
    SearchSetup searchSetup = getGroupSearchSetup(m_defaultRoot, groupSearchString);
    String filter = m_schemaConfig.getGroupSearchFilter(searchSetup);
    logSearch(searchSetup, filter, groupSearchString, "findGroups");

    // Lazy like findUsers; the group name attribute is passed to the page searcher.
    return new LdapGroupIterable(m_schemaConfig,
                                 new LdapPageSearcher(getLdapConnection(searchSetup.searchDomain), searchSetup.searchDn,
                                                      filter, LdapUtils.getAttributes(m_schemaConfig.getGroupAttrs()),
                                                      SearchControls.SUBTREE_SCOPE, m_schemaConfig.getGroupName(),
                                                      getPageLimit()));
  }

  @Override
  public long countGroups(String groupSearchString) {
    return countItemsInIterable(findGroups(groupSearchString).iterator());
  }

  @Override
  public ILdapGroupIterable getGroupsOfUser(String username) {
    // The user is looked up first on its own connection, which is already closed here, because the
    // group filter is built from the user object; an unknown user throws USER_NOT_FOUND rather
    // than giving an empty iterable.
    final ILdapUser user = findUser(username);
    if (user == null) {
      throw new LdapSearchException(LdapErrorCode.USER_NOT_FOUND, "Non existent user: " + username);
    }
    // The username serves only as the setup's search string; the base is the default root, or the
    // group base DN for OPENLDAP_TYPE.
    SearchSetup searchSetup = getGroupSearchSetup(m_defaultRoot, username);
    String filter = m_schemaConfig.getGroupsOfUserSearchFilter(user);
    logSearch(searchSetup, filter, username, "getGroupsOfUser");
    return new LdapGroupIterable(m_schemaConfig,
                                 new LdapPageSearcher(getLdapConnection(searchSetup.searchDomain), searchSetup.searchDn,
                                                      filter, LdapUtils.getAttributes(m_schemaConfig.getGroupAttrs()),
                                                      SearchControls.SUBTREE_SCOPE, m_schemaConfig.getGroupName(),
                                                      getPageLimit()));
  }

  @Override
  public long countGroupsOfUser(String username) {
    return countItemsInIterable(getGroupsOfUser(username).iterator());
  }

  @Override
  public ILdapUserIterable getUsersOfGroup(String groupname) {
    ILdapGroup group = findGroup(groupname);
    if (group == null) {
      throw new LdapSearchException(LdapErrorCode.GROUP_NOT_FOUND, "Non existent group: " + groupname);
    }

    // A dynamic group's members come from its member URL (base DN, filter and scope), and a static
    // group's members come from a filter built from the group itself.
    if (group instanceof LdapDynamicGroup) {
      return getUsersOfDynamicGroup(((LdapDynamicGroup)group).getMemberURL(), groupname);
    } else {
      String filter = m_schemaConfig.getUsersOfGroupSearchFilter(group);
      SearchSetup searchSetup = getUserSearchSetup(m_defaultRoot, groupname);
      logSearch(searchSetup, filter, groupname, "getUsersOfGroup");
      return new LdapUserIterable(m_schemaConfig,
                                  new LdapPageSearcher(getLdapConnection(searchSetup.searchDomain), searchSetup.searchDn,
                                                       filter, LdapUtils.getAttributes(m_schemaConfig.getUserAttrs()),
                                                       SearchControls.SUBTREE_SCOPE, m_schemaConfig.getUserUsername(),
                                                       getPageLimit()));
    }
  }

  private ILdapUserIterable getUsersOfDynamicGroup(final MemberURL memberURL, final String groupName) {
    SearchSetup searchSetup = getDynamicGroupSearchSetup(memberURL, groupName);
    logSearch(searchSetup, memberURL.getFilter(), memberURL.getBaseDN(), "getGroupMembers");

    // Uses the URL's own scope instead of a subtree search, and its base DN for both directory
    // types.
    return new LdapUserIterable(m_schemaConfig,
                                new LdapPageSearcher(getLdapConnection(searchSetup.searchDomain), searchSetup.searchDn,
                                                     memberURL.getFilter(), LdapUtils.getAttributes(m_schemaConfig.getUserAttrs()),
                                                     memberURL.getScope(), m_schemaConfig.getUserUsername(), getPageLimit()));
  }

  @Override
  public long countUsersInGroup(String groupname) {
    return countItemsInIterable(getUsersOfGroup(groupname).iterator());
  }

  @Override
  public int countNestedUsersInGroup(String groupname) {
    // A one-element array holds the count because the anonymous class can capture only effectively
    // final locals. The total counts onUser calls, so a user who is a direct member of two visited
    // groups counts twice. Failed lookups and skipped groups add nothing.
    final int[] numUsersInGroup = {0};
    ILdapUsersInGroupVisitor counter = new ILdapUsersInGroupVisitor() {
      @Override
      public boolean traverseNestedGroup(ILdapGroup group) {
        // Always true, so every nested group is expanded; visitUsersInGroup still expands each
        // group at most once.
        return true;
      }

      @Override
      public void onUser(ILdapUser ldapUser) {
        numUsersInGroup[0]++;
      }

      @Override
      public void onSkippedGroup(ILdapGroup group) {
      }

      @Override
      public void onGroup(ILdapGroup ldapGroup) {
      }

      public void onException(ILdapObject ldapObject, LdapUserException exc) {
      }

      @Override
      public void onException(String distinguishedName, DomainException exc) {
      }
    };

    visitUsersInGroup(groupname, counter);

    return numUsersInGroup[0];
  }

  @Override
  public void visitUsersInGroup(String groupSearchString, ILdapUsersInGroupVisitor visitor) {
    // Walks breadth-first. The top group is always expanded, and nested groups only when
    // traverseNestedGroup agrees. Groups are compared by ILdapGroup equals/hashCode, and a group
    // dequeued a second time gets onSkippedGroup instead of another expansion, which also ends
    // membership cycles. A missing top group throws a plain RuntimeException.
    final ILdapGroup topGroup = findGroup(groupSearchString);
    if (topGroup == null) {
      throw new RuntimeException("Non existent group: " + groupSearchString);
    }

    // Delay retrieval & traversing nested groups
    final Queue<ILdapGroup> groupQueue = new ArrayDeque<>();
    final Set<ILdapGroup> visitedGroups = new HashSet<>();

    // Initialize the queue with top group
    groupQueue.add(topGroup);

    while (!groupQueue.isEmpty()) {
      ILdapGroup group = groupQueue.remove();
      // The domain\name form is used in log messages and as the search string for the group's own
      // lookup below.
      String groupName = group.getDomain() + "\\" + group.getName();
      if (visitedGroups.contains(group)) {
        visitor.onSkippedGroup(group);
        continue;
      }

      // Marked before expansion, so a group that lists itself as a member is skipped when that
      // entry is dequeued.
      visitedGroups.add(group);
      // Only traverse nested groups when the visitor confirms
      if (group.equals(topGroup) || visitor.traverseNestedGroup(group)) {
        m_logger.debug(String.format("Looking for members of group '%s'", groupName));
        if (group instanceof LdapDynamicGroup) {
          visitDynamicGroup(((LdapDynamicGroup)group).getMemberURL(), visitor, groupName);
        } else {
          // Fetches the group's entry again under its own domain (or under the group base DN for
          // OPENLDAP_TYPE), requesting only the member attribute.
          SearchSetup searchSetup = getGroupSearchSetup(group.getDomain(), groupName);
          String filter = m_schemaConfig.getGroupSearchFilter(searchSetup);
          int lower = 0; // lower bound of the next members attribute page wanted

          m_logger.debug(String.format("Members retrieval page size set to: %d", m_pageSize));
          boolean done = false;
          NamingEnumeration<SearchResult> result = null;
          ILdapConnector conn = null;
          try {
            while (!done) {
              // One pass only, unless the reply below carries a numeric range, which sets done
              // back to false.
              done = true;
              /* Add range information to the request if range is supported. Used for
              * supporting users in groups that exceed 1500. */
              String[] attrs;
              // Ranged requests are sent only when the schema supports them and the type is
              // AD_TYPE. For example, with member as the attribute, page size 1000 and lower 0
              // request "member;range=0-1000".
              if (m_schemaConfig.rangeRetrievalSupport() && AD_TYPE.equals(m_authType)) {
                attrs = new String[] {String.format(m_schemaConfig.getMemberAttr() + ";range=%s-%s", lower, (lower + m_pageSize))};
              } else {
                attrs = new String[] {m_schemaConfig.getMemberAttr()};
              }
              logSearch(searchSetup, filter, groupName, "getGroupMembers");
              // A fresh connection is opened for each page, because the previous page's connection
              // is closed before its members are resolved.
              conn = getLdapConnection(searchSetup.searchDomain);
              result = conn.search(searchSetup.searchDn, filter, attrs, SearchControls.SUBTREE_SCOPE);

              // If group has no members, we will not get search results, we can not assume there will only be one result.
              // We have to perform a search but will get no results if no members. In addition of an empty list containing,
              // no group attributes will be returned, therefore we have to check if the group search returned no results instead
              // of checking if the returned list of members to retrieve is empty or not. If result has no more elements, it
              // means the search resulted in no results.
              if (!result.hasMoreElements()) {
                m_logger.warn(String.format("LDAP query for users in group %s returned no results.", groupName));
                // The break leaves the page loop, and the finally still closes the result and the
                // connection.
                break;
              }

              // Only the first entry is used; any further entries are logged and then ignored.
              SearchResult entry = result.next();
              // It should only have one next.
              if (result.hasMoreElements()) {
                m_logger.warn(String.format("LDAP query for users in group %s has more than one search result.", groupName));
              }

              // Close existing LDAP query results and connection before processing search results
              result.close();
              conn.closeContext();

              // Only one attribute was requested, so an entry with no attributes means the member
              // attribute is absent, and this group's walk ends.
              if (entry.getAttributes().size() == 0) {
                // For future shortening of this conditional block log message, attribute size of zero
                // means for sure that the ActiveDirectory group has no member attribute. Worthy of a log message
                m_logger.info(String.format("Skipping %s AD Group. Group has no members.", groupName));
                break;
              }

              // Because only one attribute was requested, the first ID is the member key, possibly
              // with a range suffix added by the server.
              String memberKey = entry.getAttributes().getIDs().next();
              Attribute members = entry.getAttributes().get(memberKey);
              m_logger.debug(String.format("Asked for %d members of group '%s' starting at index %d and found (%s) %d", m_pageSize,
                                           groupName, lower, memberKey, members.size()));

              /*
               * Determine if this was a ranged query. If it was then update the indicies into
               * the next range. If the upper bound was reached then all members have been retreived.
               */
              Matcher matcher = m_dnPattern.matcher(memberKey);
              // For example, the key "member;range=0-999" sets lower to 1000 for the next pass. A
              // key with no range, or one whose upper bound is not digits, does not match, so done
              // stays true and the loop ends after this page.
              if (matcher.find()) {
                lower = Integer.parseInt(matcher.group(2)) + 1; // Fetch next page from next index
                done = false;
              }

              /*
              * Iterate over the returned range of members and split them into groups based
              * on the root (domain components) of the DN of each entry.
              */
              Map<String, List<String>> rootToMembersMap = new HashMap<String, List<String>>();
              // Grouping by root lets getObjectsUsingUniqueIdentifier resolve all members under
              // one root with a single search; each value is cast to String.
              for (int j = 0; j < members.size(); j++) {
                String member = (String)members.get(j);
                // m_defaultRoot is passed as the second argument of the root extraction.
                String root = LdapUtils.extractRootFromDistinguishedName(member, m_defaultRoot);
                if (!rootToMembersMap.containsKey(root)) {
                  rootToMembersMap.put(root, Lists.newArrayList());
                  m_logger.debug(String.format("Found root '%s' in DN of returned member '%s'", root, member));
                }
                rootToMembersMap.get(root).add(member);
              }

              // Retrieve all members for each root.
              for (String root : rootToMembersMap.keySet()) {
                List<String> membersOfRoot = rootToMembersMap.get(root);
                m_logger.debug(String.format("Retrieving %d members of group '%s' from root '%s'", membersOfRoot.size(), groupName,
                                             root));

                // Either one filtered search per root covers all of its members, or each DN gets
                // its own base-object lookup.
                if (m_schemaConfig.dnAttributeEnabled()) {
                  getObjectsUsingUniqueIdentifier(visitor, groupQueue, root, membersOfRoot);
                } else {
                  getObjectUsingDistinguishedName(visitor, groupQueue, membersOfRoot);
                }
              }
            }
          } catch (NamingException exc) {
            throw LdapUtils.newLDAPSearchException(exc);
          } finally {
            closeSearchResultsQuietly(result);
            closeConnectorQuietly(conn);
          }
        }
      }
    }
  }

  /**
   * Every match from a member URL is reported as a user, and nothing found this way is queued as a
   * nested group; the iterable is closed even if the visitor throws.
   */
  private void visitDynamicGroup(final MemberURL memberURL, final ILdapUsersInGroupVisitor visitor, final String groupName) {
    ILdapUserIterable result = null;
    try {
      result = getUsersOfDynamicGroup(memberURL, groupName);
      for (ILdapUser ldapUser : result) {
        m_logger.trace("visiting ldapUser: " + ldapUser.getDistinguishedName());
        visitor.onUser(ldapUser);
      }
    } finally {
      if (result != null) {
        result.close();
      }
    }
  }

  /**
   * Escapes all DNs under one root, combines them into a single filter and searches under that
   * root. If connecting or searching fails, every DN of the batch goes to onException, including
   * DNs already visited before the failure. The same holds for the UNKNOWN_OBJECT error from
   * visitLdapObject.
   */
  private void getObjectsUsingUniqueIdentifier(ILdapUsersInGroupVisitor visitor,
                                               Queue<ILdapGroup> groupQueue,
                                               String root,
                                               List<String> uniqueNames) {
    List<String> sanitizedList = new ArrayList<>();
    for (String member : uniqueNames) {
      sanitizedList.add(LdapUtils.escapeMemberString(member));
    }
    String filter = m_schemaConfig.getObjectsUsingUniqueIdentifierFilter(sanitizedList);
    if (m_logger.isTraceEnabled()) {
      m_logger.trace(String.format("find all unique identities root:'%s' filter: %s", root, filter));
    }

    // The search string is empty because the filter already names the objects; this setup keeps
    // the given root for both directory types.
    SearchSetup setup = getUserInGroupSearchSetup(root, "");
    LdapPageSearcher searcher = new LdapPageSearcher(getLdapConnection(setup.searchDomain), setup.searchDn,
                                                     filter, LdapUtils.getAttributes(m_schemaConfig.getUserGroupAttrs()),
                                                     SearchControls.SUBTREE_SCOPE, m_schemaConfig.getUserUsername(),
                                                     getPageLimit());
    // Try-with-resources closes the iterable whether iteration ends normally or throws.
    try (ILdapObjectIterable ldapObjectIterable = new LdapObjectIterable(m_schemaConfig, searcher)) {
      for (ILdapObject ldapObject : ldapObjectIterable) {
        visitLdapObject(visitor, groupQueue, ldapObject);
      }
    } catch (LdapConnectException | LdapSearchException e) {
      for (String member : uniqueNames) {
        visitor.onException(member, e); // The search failed for the principal, we can not determine the type.
      }
    }
  }

  /**
   * Each DN gets its own connection and base-object search, and a failure for one DN goes to
   * onException before the loop moves on. NamingException is not caught here; it reaches
   * visitUsersInGroup, which wraps it and abandons the whole walk.
   */
  private void getObjectUsingDistinguishedName(ILdapUsersInGroupVisitor visitor,
                                               Queue<ILdapGroup> groupQueue,
                                               List<String> distinguishedNames) throws NamingException {
    for (String distinguishedName : distinguishedNames) {
      NamingEnumeration<SearchResult> result = null;
      //Since we are querying for a single object we do not need a filter to query for
      //an attribute value, so we can supply anything that matches all objects.
      //Attribute selection is supplied via m_schemaConfig.getUserGroupAttrs().
      String filter = "(objectClass=*)";

      if (m_logger.isTraceEnabled()) {
        m_logger.trace(String.format("findAllDistinguishedNames domain:'%s' filter:%s", distinguishedName, filter));
      }

      // The DN itself serves as the root, which decides the domain used for the accept-list check
      // and the connection.
      SearchSetup setup = getUserInGroupSearchSetup(distinguishedName, "");
      ILdapConnector conn = null;
      try {
        conn = getLdapConnection(setup.searchDomain);
        // The escaped DN is the search base; onException receives the unescaped DN.
        String escapedDN = LdapUtils.escapeSearchDN(distinguishedName);
        result = conn.search(escapedDN, filter, LdapUtils.getAttributes(m_schemaConfig.getUserGroupAttrs()),
                             SearchControls.OBJECT_SCOPE);
        if (result.hasMoreElements()) {
          visitLdapObject(visitor, groupQueue, m_schemaConfig.getObjectFromSearchResult(result.next()));
        } else {
          // Thrown only to be caught just below, so a missing object gets the same onException
          // handling as a failed search.
          throw new LdapSearchException(LdapErrorCode.LDAP_NO_SUCH_OBJECT,
                                        String.format("Failed to find object '%s'", escapedDN));
        }
      } catch (LdapConnectException | LdapSearchException e) {
        // The search failed for this principal, we can not determine its type.
        visitor.onException(distinguishedName, e);
      } finally {
        closeSearchResultsQuietly(result);
        closeConnectorQuietly(conn);
      }
    }
  }

  /**
   * For OPENLDAP_TYPE the root argument is kept, unlike getUserSearchSetup and
   * getGroupSearchSetup, which swap in the configured base DN.
   */
  private SearchSetup getUserInGroupSearchSetup(String root, String userSearchString) {
    if (OPENLDAP_TYPE.equals(m_authType)) {
      return LdapUtils.getOpenLdapSearchSetup(root, userSearchString, m_defaultDomain);
    }
    return LdapUtils.getSearchSetup(root, userSearchString);
  }

  /**
   * For OPENLDAP_TYPE the root argument is ignored in favour of m_userBaseDn, with m_defaultDomain
   * passed as the domain.
   */
  private SearchSetup getUserSearchSetup(String root, String userSearchString) {
    if (OPENLDAP_TYPE.equals(m_authType)) {
      return LdapUtils.getOpenLdapSearchSetup(m_userBaseDn, userSearchString, m_defaultDomain);
    }
    return LdapUtils.getSearchSetup(root, userSearchString);
  }

  /**
   * For OPENLDAP_TYPE the root argument is ignored in favour of m_groupBaseDn.
   */
  private SearchSetup getGroupSearchSetup(String root, String groupSearchString) {
    if (OPENLDAP_TYPE.equals(m_authType)) {
      return LdapUtils.getOpenLdapSearchSetup(m_groupBaseDn, groupSearchString, m_defaultDomain);
    }
    return LdapUtils.getSearchSetup(root, groupSearchString);
  }

  /**
   * The member URL's base DN is the root for both directory types.
   */
  private SearchSetup getDynamicGroupSearchSetup(final MemberURL memberURL, String groupName) {
    if (OPENLDAP_TYPE.equals(m_authType)) {
      return LdapUtils.getOpenLdapSearchSetup(memberURL.getBaseDN(), groupName, m_defaultDomain);
    }
    return LdapUtils.getSearchSetup(memberURL.getBaseDN(), groupName);
  }

  /**
   * Checks passed file path for validity and permissions. If valid, then returns it.
   *
   * @param key property name containing the file path to the kerberos configuration file.
   * @return valid kerberos configuration file path (with validated, configuration read file
   * permissions applied).
   */
  private String getConfigurationFilePath(String key) {
    String filePath = m_app.getString(key);

    // Each check throws LdapSearchException, which surfaces from the constructor through
    // setupAuthenticationEnvironment.
    if (Strings.isNullOrEmpty(filePath)) {
      throw new LdapSearchException(LdapErrorCode.KERBEROS_CONFIG_MISSING, "Empty file path. No value given for: " + key);
    }

    File file = new File(filePath);
    // isFile is false both for directories and for paths that do not exist.
    if (!(file.isFile())) {
      throw new LdapSearchException(LdapErrorCode.FILE_NOT_FOUND, "This is not a valid file: " + filePath);
    }

    if (!(file.canRead())) {
      throw new LdapSearchException(LdapErrorCode.FILE_NOT_READABLE, "This application does not have permission to read "
                                                                     + filePath + ". Change the permissions of the file or choose another file ");
    }

    return filePath;
  }

  private void logSearch(SearchSetup searchSetup, String searchFilter, String searchString, String action) {
    // The message is formatted only when debug is enabled.
    if (m_logger.isDebugEnabled()) {
      m_logger.debug(String.format("%s input:'%s' domain:'%s' search:'%s' filter:'%s'",
                                   action, searchString, searchSetup.searchDomain, searchSetup.searchString,
                                   searchFilter));
    }
  }

  private void visitLdapObject(ILdapUsersInGroupVisitor visitor, Queue<ILdapGroup> groupQueue,
                               ILdapObject ldapObject) {
    // A group is queued before onGroup runs, so onGroup fires when the group is found, even if the
    // group is later skipped as visited or left unexpanded by the visitor.
    switch (ldapObject.getType()) {
      case GROUP: {
        final ILdapGroup ldapGroup = (ILdapGroup)ldapObject;
        m_logger.trace("visiting ldapGroup: " + ldapGroup.getDistinguishedName());
        groupQueue.add(ldapGroup);
        visitor.onGroup(ldapGroup);
        break;
      }

      case USER: {
        final ILdapUser ldapUser = (ILdapUser)ldapObject;
        m_logger.trace("visiting ldapUser: " + ldapUser.getDistinguishedName());
        visitor.onUser(ldapUser);
        break;
      }

      // Any other type throws; both member-resolving callers catch LdapSearchException and pass it
      // to onException.
      default: {
        throw new LdapSearchException(LdapErrorCode.UNKNOWN_OBJECT,
                                      "Uknown LDAP object. Query returned something besides a user or group");
      }
    }
  }

  /**
   * Close failures are logged and swallowed, so a close in a finally block never replaces the
   * exception already propagating.
   */
  private void closeSearchResultsQuietly(NamingEnumeration<SearchResult> result) {
    try {
      if (result != null) {
        result.close();
      }
    } catch (NamingException e) {
      m_logger.error("LDAP search result resource failed to close");
    }
  }

  /**
   * The null guard covers failures that occur before the connector was assigned.
   */
  private void closeConnectorQuietly(ILdapConnector conn) {
    if (conn != null) {
      conn.closeContext();
    }
  }

  /**
   * next is called only to advance, and any exception raised while fetching a page propagates to
   * the caller.
   */
  private long countItemsInIterable(Iterator<?> iterator) {
    long count = 0;
    while (iterator.hasNext()) {
      count++;
      iterator.next();
    }
    return count;
  }

  private int getPageLimit() {
    // Schemas with range retrieval page by m_pageSize; otherwise 0 is passed as the
    // LdapPageSearcher limit.
    return m_schemaConfig.rangeRetrievalSupport() ? m_pageSize : 0;
  }

  private void logDuplicateUser(ILdapUser user) {
    // Logged at error level for each conflicting entry, before the uniqueness exception is thrown.
    m_logger.error(String.format("Duplicate LDAP user: username:%s email:%s displayName:%s domain:%s DN:%s UUID:%s",
                                 user.getUsername(), user.getEmail(),
                                 user.getDisplayName(), user.getDomain(),
                                 user.getDistinguishedName(),
                                 user.getUniqueIdentifier()));
  }

  private void logDuplicateGroup(ILdapGroup group) {
    m_logger.error(String.format("Duplicate LDAP group: name:%s email:%s description:%s domain:%s DN:%s UUID:%s",
                                 group.getName(), group.getEmail(), group.getDescription(), group.getDomain(),
                                 group.getDistinguishedName(), group.getUniqueIdentifier()));
  }

  private void logCertificateSearch(SearchSetup searchSetup, String nameInCertificate, String action) {
    if (m_logger.isDebugEnabled()) {
      m_logger.debug(String.format("%s name in certificate:'%s' domain:'%s'", action, nameInCertificate, searchSetup.searchDomain));
    }
  }

}
