/*
 * Orders the servers of an LdapConnectionIterable into a list of host names.
 */
package com.elverel.ldap;

import java.util.List;

public interface IActiveDirectoryHostnameRankingStrategy
{
    List<String> rankHostnames(LdapConnectionIterable hostnamesToSort);
}
