package com.elverel.domain.ldap;

/**
 * Where and what to search: the escaped search string, its domain and the DN to search under.
 */
public class SearchSetup {
    public String searchString;
    public String searchDomain;
    public String searchDn;
}
