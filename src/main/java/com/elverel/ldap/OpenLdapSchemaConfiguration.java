/*
 * Maps configuration keys to LDAP attribute names and object classes, then uses them to build
 * search filters, pick which attributes to request, and turn search results into user and group
 * objects. The constructor reads every setting once into final fields; the class-name sets are
 * filled with defaults when unconfigured and are handed out by reference from their getters. Most
 * filter builders pass caller-supplied values through escapeFilterValue before formatting them
 * into filter templates. getObjectFromSearchResult dispatches on objectClass to createLdapUser or
 * createLdapGroup, and the latter splits plain groups from URL-based dynamic ones.
 */
package com.elverel.ldap;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapObject;
import com.elverel.domain.ldap.ILdapSchemaConfiguration;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;
import com.elverel.domain.ldap.SearchSetup;
import com.elverel.domain.user.UserIdentity;
import com.elverel.domain.user.auth.IdentityUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configuration of OpenLDAP schema types.
 */
public class OpenLdapSchemaConfiguration implements ILdapSchemaConfiguration {
    final Logger m_logger = LoggerFactory.getLogger(getClass());

    private final String m_domain;
    /**
     * With dnAttribute "entryDN" the separator is ")(entryDN=", so joining ["cn=a","cn=b"] gives
     * "cn=a)(entryDN=cn=b", which getObjectsUsingUniqueIdentifierFilter wraps into
     * "(entryDN=cn=a)(entryDN=cn=b)".
     */
    private final Joiner m_dnJoiner;  // Joiner which creates multi-valued OR 'dn' attribute constraints for LDAP.

    // Basic info
    private final String m_dnAttribute;
    /**
     * Attribute name read as the object's GUID for both users and groups, and always requested
     * through getObjectAttrs.
     */
    private final String m_objectGUID;

    // User
    private final String m_userBaseFilter;
    private final String m_userUsername;
    private final String m_userSecurityId;
    private final String m_userDisplayName;
    private final String m_userEmail;
    private final String m_userCertificate;
    private final String m_userThumbnail;
    private final String m_userJpegPhoto;
    private final String m_memberOf;

    // Group
    private final String m_groupBaseFilter;
    private final String m_groupName;
    private final String m_groupEmail;
    private final String m_groupDescription;
    private final String m_member;
    private final String m_memberURL;

    // Object class names parsed from configuration
    private final Set<String> m_userClasses;
    private final Set<String> m_groupClasses;

    private final boolean m_serverSideSorting;
    private final boolean m_rangeSupport;

    public OpenLdapSchemaConfiguration(IAppConfig app) {
        m_logger.trace("Constructing OpenLDAP schema from configuration");
        m_domain = app.getString("wgserver.domain.fqdn");
        m_dnAttribute = app.getString("wgserver.domain.ldap.dnAttribute");
        m_objectGUID = app.getString("wgserver.domain.ldap.guid");
        // Parsed from a comma-separated list in which a backslash escapes the next character, so
        // class names may contain commas.
        m_userClasses = createSetFromConfigurationString(app.getString("wgserver.domain.ldap.user.classnames"));
        m_userBaseFilter = app.getString("wgserver.domain.ldap.user.baseFilter");
        m_userUsername = app.getString("wgserver.domain.ldap.user.username");
        m_userSecurityId = app.getString("wgserver.domain.ldap.user.objectsid");
        m_userDisplayName = app.getString("wgserver.domain.ldap.user.displayname");
        m_userEmail = app.getString("wgserver.domain.ldap.user.email");
        m_userCertificate = app.getString("wgserver.domain.ldap.user.usercertificate");
        m_userThumbnail = app.getString("wgserver.domain.ldap.user.thumbnail");
        m_userJpegPhoto = app.getString("wgserver.domain.ldap.user.jpegphoto");
        m_memberOf = app.getString("wgserver.domain.ldap.user.memberof");
        m_groupClasses = createSetFromConfigurationString(app.getString("wgserver.domain.ldap.group.classnames"));
        m_groupBaseFilter = app.getString("wgserver.domain.ldap.group.baseFilter");
        m_groupName = app.getString("wgserver.domain.ldap.group.name");
        m_groupEmail = app.getString("wgserver.domain.ldap.group.email");
        m_groupDescription = app.getString("wgserver.domain.ldap.group.description");
        m_member = app.getString("wgserver.domain.ldap.group.member");
        m_memberURL = app.getString("wgserver.domain.ldap.group.memberURL");

        // BooleanUtils.isTrue treats a missing (null) setting as false, so both features are off
        // unless explicitly enabled.
        m_serverSideSorting = BooleanUtils.isTrue(app.getBool("wgserver.domain.ldap.server_side_sorting"));
        m_rangeSupport = BooleanUtils.isTrue(app.getBool("wgserver.domain.ldap.range_retrieval"));

        // Default class names when none are configured
        if (m_userClasses.isEmpty()) {
            // Only applied when parsing produced no names; this relies on the parser returning a
            // mutable set even for a null or empty setting.
            m_userClasses.add("inetOrgPerson");
            m_userClasses.add("user");
        }
        if (m_groupClasses.isEmpty()) {
            m_groupClasses.add("group");
            m_groupClasses.add("groupOfNames");
            m_groupClasses.add("groupOfURLs");
        }

        // Built after m_dnAttribute is read because the separator embeds that attribute name.
        m_dnJoiner = Joiner.on(")(" + m_dnAttribute + "=");
    }

    /**
     * Splits on unescaped commas, trims each piece and drops empty ones. Example: "a\,b, c,,d\"
     * yields {"a,b", "c", "d"}: the escaped comma stays in the name, the blank piece between ",,"
     * is skipped, and the trailing backslash adds nothing.
     */
    private Set<String> createSetFromConfigurationString(String configString) {
        Set<String> resultSet = new HashSet<String>();
        if (Strings.isNullOrEmpty(configString)) {
            // A new mutable set rather than an immutable empty one, so the constructor can add
            // default class names to it.
            return new HashSet<String>();
        }
        StringBuilder current = new StringBuilder(); // Internal string for current class name
        for (int i = 0; i < configString.length(); i++) {
            // Skips the backslash itself and appends the following character literally, even if it
            // is a comma or another backslash.
            if (configString.charAt(i) == '\\') {
                i++;
                if (i < configString.length()) { // A trailing backslash escapes nothing
                    current.append(configString.charAt(i));
                }
            } else if (configString.charAt(i) == ',') {
                // Trimming lets "a, b" and "a,b" produce the same names.
                String completeClass = current.toString().trim();

                if (!Strings.isNullOrEmpty(completeClass)) {
                    resultSet.add(completeClass);
                }
                current = new StringBuilder();
            } else {
                current.append(configString.charAt(i));
            }
        }

        // Add the last string, we know it isn't an escaped comma
        String lastString = current.toString().trim();
        if (!Strings.isNullOrEmpty(lastString)) {
            resultSet.add(lastString);
        }

        return resultSet;
    }

    /**
     * Escapes a value for use as an assertion value in an LDAP filter (RFC 4515).
     * When keepWildcards is set, '*' is passed through as a substring wildcard.
     */
    private static String escapeFilterValue(String value, boolean keepWildcards) {
        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash plus two hex digits. Example: "a*(b)" becomes
        // "a*\28b\29" with keepWildcards, and "a\2a\28b\29" without.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                // Wildcards are kept only for free-text searches; exact matches on names and DNs
                // escape them so a '*' in a value cannot widen the match.
                case '*': sb.append(keepWildcards ? "*" : "\\2a"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getAcceptListStrategyName() {
        // This schema applies no accept-list filtering of its own.
        return "noop";
    }

    /**
     * Returns the live set, so changes by a caller affect later objectClass matching.
     */
    public Set<String> getUserClassNames() {
        return m_userClasses;
    }

    public Set<String> getGroupClassNames() {
        return m_groupClasses;
    }

    /**
     * Base set copied into the user and group sets, so every conversion has objectClass for
     * dispatch and the GUID attribute.
     */
    public Set<String> getObjectAttrs() {
        Set<String> attrs = new HashSet<String>();
        attrs.add("objectClass");
        attrs.add(m_objectGUID);
        return attrs;
    }

    @Override
    public Set<String> getUserAttrs() {
        Set<String> attrs = new HashSet<String>(getObjectAttrs());
        attrs.add(m_userUsername);
        attrs.add(m_userSecurityId);
        attrs.add(m_userDisplayName);
        attrs.add(m_userEmail);
        attrs.add(m_userThumbnail);
        attrs.add(m_userJpegPhoto);
        return attrs;
    }

    @Override
    public Set<String> getGroupAttrs() {
        Set<String> attrs = new HashSet<String>(getObjectAttrs());
        attrs.add(m_groupName);
        attrs.add(m_groupDescription);
        attrs.add(m_groupEmail);
        attrs.add(m_memberURL);
        return attrs;
    }

    @Override
    public Set<String> getUserGroupAttrs() {
        // Union of user and group attributes, for searches whose results may be of either kind and
        // go through getObjectFromSearchResult.
        Set<String> attrs = new HashSet<String>(getUserAttrs());
        attrs.addAll(getGroupAttrs());
        return attrs;
    }

    @Override
    public ILdapUser createLdapUser(final SearchResult result) {
        String username = LdapUtils.readStringAttribute(result, m_userUsername);
        // The username attribute is split into user name and domain by IdentityUtils, given the
        // configured domain; the unsplit attribute value is also passed as a separate field below.
        UserIdentity userIdentity = IdentityUtils.splitUsernameDomainString(username, m_domain);
        return new LdapUser(
                userIdentity.getDomain(),
                result.getNameInNamespace(), // DN of object,
                LdapUtils.readGUIDAttribute(result, m_objectGUID),
                LdapUtils.readSidAttribute(result, m_userSecurityId),
                LdapUtils.readStringAttribute(result, m_userDisplayName),
                LdapUtils.readStringAttribute(result, m_userEmail),
                userIdentity.getUserName(),
                "", // The LDAP object has no SamAccount name
                LdapUtils.readStringAttribute(result, m_userUsername),
                LdapUtils.readByteArrayAttribute(result, m_userThumbnail),
                LdapUtils.readByteArrayAttribute(result, m_userJpegPhoto)
        );
    }

    @Override
    public ILdapUser createLdapUser(final SearchResult result, final String searchString) {
        // The search string plays no part in building the user here.
        return createLdapUser(result);
    }

    @Override
    public ILdapGroup createLdapGroup(final SearchResult result) {
        final String memberURL = LdapUtils.readStringAttribute(result, m_memberURL);
        // A non-empty member URL marks a dynamic group whose members are defined by URL; otherwise
        // the group is static.
        if (Strings.isNullOrEmpty(memberURL)) {
            return new LdapGroup(
                    m_domain,
                    result.getNameInNamespace(), // DN of object,
                    LdapUtils.readGUIDAttribute(result, m_objectGUID),
                    LdapUtils.readStringAttribute(result, m_groupName),
                    LdapUtils.readStringAttribute(result, m_groupEmail),
                    LdapUtils.readStringAttribute(result, m_groupDescription)
            );
        } else {
            return new LdapDynamicGroup(
                    m_domain,
                    result.getNameInNamespace(), // DN of object,
                    LdapUtils.readGUIDAttribute(result, m_objectGUID),
                    LdapUtils.readStringAttribute(result, m_groupName),
                    LdapUtils.readStringAttribute(result, m_groupEmail),
                    LdapUtils.readStringAttribute(result, m_groupDescription),
                    LdapUtils.readMemberURL(memberURL)
            );
        }
    }

    @Override
    public ILdapObject getObjectFromSearchResult(SearchResult result) {
        Attribute attr = result.getAttributes().get("objectClass"); // Safe, class is a mandatory attribute
        // User classes are checked first, so an entry whose objectClass matches both sets becomes
        // a user.
        if (LdapUtils.classSetMatchesAttribute(attr, getUserClassNames())) {
            return createLdapUser(result);
        } else if (LdapUtils.classSetMatchesAttribute(attr, getGroupClassNames())) {
            return createLdapGroup(result);
        } else {
            throw new LdapSearchException(LdapErrorCode.UNKNOWN_OBJECT,
                    String.format("Unknown objectClass '%s' returned in search", attr));
        }
    }

    @Override
    public LdapForeignSecurityPrincipal createForeignSecurityPrincipal(SearchResult result) {
        // Always throws, so callers must not route results here under this schema.
        throw new IllegalStateException("ForeignSecurityPrincipals are not supported for OpenLDAP");
    }

    @Override
    public String getUserSearchFilter(SearchSetup searchSetup) {
        // Matches the search string against both username and display name. Example: base filter
        // "objectClass=inetOrgPerson", attributes "uid" and "cn", search "jo*" give
        // "(&(objectClass=inetOrgPerson)(|(uid=jo*)(cn=jo*)))".
        return String.format(
                "(&(%s)(|(%s=%s)(%s=%s)))",
                m_userBaseFilter,
                m_userUsername,
                escapeFilterValue(searchSetup.searchString, true),
                m_userDisplayName,
                escapeFilterValue(searchSetup.searchString, true)
        );
    }

    @Override
    public String getFilterToSearchForUsersBasedOnLegacyIdentityInformation(String username) {
        // Exact match on the username attribute only; '*' in the name is escaped, so it cannot act
        // as a wildcard.
        return String.format(
                "(&(%s)(|(%s=%s)))",
                m_userBaseFilter,
                m_userUsername,
                escapeFilterValue(username, false)
        );
    }

    @Override
    public String getGroupSearchFilter(SearchSetup searchSetup) {
        // Matches the group name only, with '*' kept as a wildcard.
        return String.format(
                "(&(%s)(%s=%s))",
                m_groupBaseFilter,
                m_groupName,
                escapeFilterValue(searchSetup.searchString, true)
        );
    }

    @Override
    public String getObjectsUsingUniqueIdentifierFilter(List<String> distinguishedNames) {
        // Each DN is escaped on its own before joining, so parentheses inside a DN cannot break
        // the OR list the joiner builds.
        List<String> escapedNames = new ArrayList<String>(distinguishedNames.size());
        for (String dn : distinguishedNames) {
            escapedNames.add(escapeFilterValue(dn, false));
        }
        // Accepts users or groups whose DN attribute equals any listed DN. An empty list joins to
        // "", leaving the single term "(attr=)".
        return String.format(
                "(&(|(%s)(%s))(|(%s=%s)))",
                m_userBaseFilter, m_groupBaseFilter,
                m_dnAttribute,
                m_dnJoiner.join(escapedNames)
        );
    }

    @Override
    public String getGroupsOfUserSearchFilter(ILdapUser user) {
        // Finds groups whose member attribute holds the user's escaped DN.
        return String.format(
                "(&(%s)(%s=%s))",
                m_groupBaseFilter,
                m_member,
                escapeFilterValue(user.getDistinguishedName(), false)
        );
    }

    @Override
    public String getUsersOfGroupSearchFilter(ILdapGroup group) {
        // The reverse lookup of getGroupsOfUserSearchFilter: users whose memberOf attribute holds
        // the group's escaped DN.
        return String.format(
                "(&(%s)(%s=%s))",
                m_userBaseFilter,
                m_memberOf,
                escapeFilterValue(group.getDistinguishedName(), false)
        );
    }

    @Override
    public String getUserCertificateSearchFilter(SearchSetup searchSetup) {
        return String.format(
                "(&(%s)(%s=%s))",
                m_userBaseFilter,
                m_userCertificate,
                searchSetup.searchString
        );
    }

    @Override
    public String getUserUsername() {
        return m_userUsername;
    }

    @Override
    public String getGroupName() {
        return m_groupName;
    }

    public boolean serverSideSortingEnabled() {
        return m_serverSideSorting;
    }

    @Override
    public boolean rangeRetrievalSupport() {
        return m_rangeSupport;
    }

    @Override
    public boolean dnAttributeEnabled() {
        // A missing or empty dnAttribute setting disables DN-attribute lookups.
        return !Strings.isNullOrEmpty(m_dnAttribute);
    }

    @Override
    public String getMemberAttr() {
        return m_member;
    }

    public String getMemberURLAttr() {
        return m_memberURL;
    }
}
