package com.elverel.ldap;

/**
 * Parts of a group memberURL (an LDAP URL of the form
 * ldap:///dn?attributes?scope?filter): base DN, attributes, scope and filter.
 */
public class MemberURL {
    private final String m_baseDN;
    private final String m_attributes;
    private final int m_scope;
    private final String m_filter;

    public MemberURL(String baseDN, String attributes, int scope, String filter) {
        m_baseDN = baseDN;
        m_attributes = attributes;
        m_scope = scope;
        m_filter = filter;
    }

    public String getBaseDN() {
        return m_baseDN;
    }

    public String getAttributes() {
        return m_attributes;
    }

    public int getScope() {
        return m_scope;
    }

    public String getFilter() {
        return m_filter;
    }
}
