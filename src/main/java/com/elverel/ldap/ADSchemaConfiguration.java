/*
 * Active Directory variant of the LDAP schema configuration. It fixes which object classes count
 * as users and groups, and which attribute sets are requested. It builds the filter strings for
 * user, group, membership, certificate and DN-list searches, and maps SearchResults to LdapUser,
 * LdapGroup or foreign security principal objects. getObjectFromSearchResult picks between user
 * and group by matching objectClass against the class-name sets. The attribute getters build a new
 * HashSet on each call, while the class-name getters return the shared static sets. The class
 * holds no per-instance state.
 */
package com.elverel.ldap;

import com.google.common.base.Joiner;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapObject;
import com.elverel.domain.ldap.ILdapSchemaConfiguration;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;
import com.elverel.domain.ldap.SearchSetup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

public class ADSchemaConfiguration implements ILdapSchemaConfiguration {

   /**
    * Names at or under this length that contain no "@" are treated as sAMAccountName values in the
    * legacy lookup.
    */
   private static final int SAMACCOUNTNAME_SIZE_LIMIT = 20;

   /**
    * Joining ["a","b"] gives "a)(distinguishedName=b", and the surrounding format supplies the
    * outer "(distinguishedName=" and ")". Each DN therefore becomes its own clause.
    */
   private static final Joiner DN_JOINER = Joiner.on(")(distinguishedName=");

   private static final Set<String> AD_USER_CLASSES = new HashSet<String>(Arrays.asList("user", "inetOrgPerson"));
   private static final Set<String> AD_GROUP_CLASSES = new HashSet<String>(Arrays.asList("group"));

   @Override
   public String getAcceptListStrategyName() {
      return null;
   }
   public Set<String> getGroupClassNames() {
      return AD_GROUP_CLASSES;
   }

   public Set<String> getUserClassNames() {
      return AD_USER_CLASSES;
   }

   public Set<String> getObjectAttrs() {
      // A new set each call, so the caller gets its own copy of ILdapObject.ATTRS.
      Set<String> attrs = new HashSet<>();
      for(String attr : ILdapObject.ATTRS) {
         attrs.add(attr);
      }
      return attrs;
   }

   @Override
   public Set<String> getUserAttrs() {
      Set<String> attrs = new HashSet<>();
      for(String attr : ILdapObject.ATTRS) {
         attrs.add(attr);
      }

      for(String attr : ILdapUser.ATTRS) {
         attrs.add(attr);
      }
      return attrs;
   }

   @Override
   public Set<String> getGroupAttrs() {
      Set<String> attrs = new HashSet<>();
      for(String attr : ILdapObject.ATTRS) {
         attrs.add(attr);
      }
      for(String attr : ILdapGroup.ATTRS) {
         attrs.add(attr);
      }
      return attrs;
   }

   @Override
   public Set<String> getUserGroupAttrs() {
      // Union of the object, user and group arrays; names that appear in more than one array are
      // kept once.
      Set<String> attrs = new HashSet<>();
      for(String attr : ILdapObject.ATTRS) {
         attrs.add(attr);
      }
      for(String attr : ILdapUser.ATTRS) {
         attrs.add(attr);
      }
      for(String attr : ILdapGroup.ATTRS) {
         attrs.add(attr);
      }
      return attrs;
   }

   @Override
   public ILdapUser createLdapUser(SearchResult result) {
      // The domain is computed from the entry's DN. sAMAccountName fills two LdapUser parameters.
      // GUID and SID are read as binary values, which relies on createConnector listing them as
      // binary attributes.
      return new LdapUser(LdapUtils.computeDomain(result.getNameInNamespace()),
                          result.getNameInNamespace(),
                          LdapUtils.readGUIDAttribute(result, "objectGUID"),
                          LdapUtils.readSidAttribute(result, "objectSid"),
                          LdapUtils.readStringAttribute(result, "displayName"),
                          LdapUtils.readStringAttribute(result, "mail"),
                          LdapUtils.readStringAttribute(result, "sAMAccountName"),
                          LdapUtils.readStringAttribute(result, "sAMAccountName"),
                          LdapUtils.readStringAttribute(result, "userPrincipalName"),
                          LdapUtils.readByteArrayAttribute(result, "thumbnailPhoto"),
                          LdapUtils.readByteArrayAttribute(result, "jpegPhoto"));
   }

   @Override
   public ILdapUser createLdapUser(SearchResult result, String searchString) {
      return new LdapUser(result, searchString);
   }

   @Override
   public ILdapGroup createLdapGroup(SearchResult result) {
      return new LdapGroup(LdapUtils.computeDomain(result.getNameInNamespace()),
                           result.getNameInNamespace(),
                           LdapUtils.readGUIDAttribute(result, "objectGUID"),
                           LdapUtils.readStringAttribute(result, "name"),
                           LdapUtils.readStringAttribute(result, "mail"),
                           LdapUtils.readStringAttribute(result, "description"));
   }

   @Override
   public LdapForeignSecurityPrincipal createForeignSecurityPrincipal(SearchResult result) {
      return new LdapForeignSecurityPrincipal(
            LdapUtils.computeDomain(result.getNameInNamespace()),
            result.getNameInNamespace(),
            LdapUtils.readGUIDAttribute(result, "objectguid"));
   }

   @Override
   public String getUserSearchFilter(SearchSetup searchSetup) {
      // The search string is inserted four times: as sAMAccountName, as a UPN with "@" plus the
      // search domain, as a bare UPN, and as displayName. For "jdoe" in domain d, the clauses are
      // sAMAccountName=jdoe, userPrincipalName=jdoe@d, userPrincipalName=jdoe and
      // displayName=jdoe. Values are inserted as given.
      return String.format("(&(objectClass=user)(objectCategory=person)(!(userAccountControl:1.2.840.113556.1.4.803:=2))(|(sAMAccountName=%s)(userPrincipalName=%s)(userPrincipalName=%s)(displayName=%s)))",
                           searchSetup.searchString,
                           searchSetup.searchString + "@" + searchSetup.searchDomain,
                           searchSetup.searchString,
                           searchSetup.searchString);
   }

   /**
    * For "jdoe" (4 characters, no "@"), the filter is sAMAccountName=jdoe, and a name of exactly
    * 20 characters still takes that branch. A 25-character name without "@" becomes
    * userPrincipalName=<name>@*, and "a@b" is searched as userPrincipalName=a@b.
    */
   @Override
   public String getFilterToSearchForUsersBasedOnLegacyIdentityInformation(String username) {
      // If the given string could be a sAMAccountName, we will assume it is
      // and not treat it as a wildcard search.
      if (username.length() <= SAMACCOUNTNAME_SIZE_LIMIT && !username.contains("@")) {
         return String.format(
               "(&(objectClass=user)(objectCategory=person)(!(userAccountControl:1.2.840.113556.1.4.803:=2))(sAMAccountName=%s))",
               username);
      }

      // A name already in principal form is searched as it is; otherwise any suffix matches.
      if (!username.contains("@")) {
         username = username + "@*";
      }
      return String.format(
            "(&(objectClass=user)(objectCategory=person)(!(userAccountControl:1.2.840.113556.1.4.803:=2))(userPrincipalName=%s))",
            username);
   }

   @Override
   public String getGroupSearchFilter(SearchSetup searchSetup) {
      // The same string is matched against sAMAccountName or name, wrapped in the two group class
      // and category clauses.
      return String.format("(&(objectClass=group)(objectCategory=group)(|(sAMAccountName=%s)(name=%s)))",
                           searchSetup.searchString,
                           searchSetup.searchString);
   }

   @Override
   public String getObjectsUsingUniqueIdentifierFilter(List<String> distinguishedNames) {
      // Matches foreign security principals, groups, or users carrying the same userAccountControl
      // exclusion as the other user filters. The entry must also have one of the listed DNs; a
      // single DN x yields (|(distinguishedName=x)).
      return String.format(
            "(&(|(objectClass=foreignSecurityPrincipal)(&(objectClass=group)(objectCategory=group))" +
            "(&(objectClass=user)(objectCategory=person)(!(userAccountControl:1.2.840.113556.1.4.803:=2))))(|(distinguishedName=%s)))",
            DN_JOINER.join(distinguishedNames));
   }

   @Override
   public String getGroupsOfUserSearchFilter(ILdapUser user) {
      // 1.2.840.113556.1.4.1941 is the OID for LDAP_MATCHING_RULE_IN_CHAIN which is supported
      // by Active Directory to filter for members of a group recursively.
      return String.format("(&(objectClass=group)(objectCategory=group)(member:1.2.840.113556.1.4.1941:=%s))",
            LdapUtils.escapeMemberString(user.getDistinguishedName()));
   }

   @Override
   public String getUsersOfGroupSearchFilter(ILdapGroup group) {
      // Unlike the groups-of-user filter, memberof here uses no chaining rule, so it matches only
      // users listed directly in the group. The group DN is escaped first.
      return String.format("(&(objectClass=user)(objectCategory=person)(!(userAccountControl:1.2.840.113556.1.4.803:=2))(memberof=%s))",
            LdapUtils.escapeMemberString(group.getDistinguishedName()));
   }

   @Override
   public String getUserCertificateSearchFilter(SearchSetup searchSetup) {
      // The certificate value is inserted as given, without the person-category or account-control
      // clauses.
      return String.format("(&(objectClass=user)(userCertificate=%s))",
            searchSetup.searchString);
   }

   @Override
   public String getUserUsername() {
      return "sAMAccountName";
   }

   @Override
   public String getGroupName() {
      return "sAMAccountName";
   }

   public boolean serverSideSortingEnabled() {
      return true;
   }

   @Override
   public boolean rangeRetrievalSupport() {
      return true;
   }

   @Override
   public boolean dnAttributeEnabled() {
      return true;
   }

   @Override
   public String getMemberAttr() {
      return "member";
   }

   public String getMemberURLAttr() {
      // Always throws, because this schema has no member URL attribute.
      throw new UnsupportedOperationException("MemberURL is not a supported attribute in Active Directory");
   }

   @Override
   public ILdapObject getObjectFromSearchResult(SearchResult result) {
      // User classes are checked before group classes, so an entry matching both becomes a user.
      // Neither match raises UNKNOWN_OBJECT with the attribute printed into the message.
      Attribute attr = result.getAttributes().get("objectClass");

      if(LdapUtils.classSetMatchesAttribute(attr, getUserClassNames())) {
         return createLdapUser(result);
      } else if(LdapUtils.classSetMatchesAttribute(attr, getGroupClassNames())) {
         return createLdapGroup(result);
      }
      throw new LdapSearchException(LdapErrorCode.UNKNOWN_OBJECT,
                                    String.format("Unknown objectClass '%s' returned in search", attr));
   }
}
