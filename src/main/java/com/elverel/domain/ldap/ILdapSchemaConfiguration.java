/*
 * Describes one directory schema to the search code: which attributes to request, how a JNDI
 * SearchResult becomes a user, group or foreign security principal, and how each search's LDAP
 * filter string is built. User, group and certificate filters start from a SearchSetup the caller
 * prepares. Membership filters start from the user or group already found. WinLdapSearchService
 * passes ADSchemaConfiguration as its schema.
 */
package com.elverel.domain.ldap;

import java.util.List;
import java.util.Set;

import javax.naming.directory.SearchResult;

public interface ILdapSchemaConfiguration {
    String getAcceptListStrategyName();

    Set<String> getUserAttrs();

    Set<String> getGroupAttrs();

    Set<String> getUserGroupAttrs();

    ILdapUser createLdapUser(SearchResult result);

    ILdapUser createLdapUser(SearchResult result, String searchString);

    ILdapGroup createLdapGroup(SearchResult result);

    ILdapForeignSecurityPrincipal createForeignSecurityPrincipal(SearchResult result);

    ILdapObject getObjectFromSearchResult(SearchResult result);

    String getUserSearchFilter(SearchSetup searchSetup);

    String getFilterToSearchForUsersBasedOnLegacyIdentityInformation(String username);

    String getGroupSearchFilter(SearchSetup searchSetup);

    String getObjectsUsingUniqueIdentifierFilter(List<String> distinguishedNames);

    String getGroupsOfUserSearchFilter(ILdapUser user);

    String getUsersOfGroupSearchFilter(ILdapGroup group);

    String getUserCertificateSearchFilter(SearchSetup searchSetup);

    String getUserUsername();

    String getGroupName();

    boolean rangeRetrievalSupport();

    boolean dnAttributeEnabled();

    String getMemberAttr();
}
