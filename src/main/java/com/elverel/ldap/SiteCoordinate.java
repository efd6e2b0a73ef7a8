/*
 * Immutable value object naming a domain controller's site by client site, domain FQDN and
 * controller hostname. equals and hashCode cover all three fields and accept nulls through
 * Objects, so instances work as map keys or set members for site lookups.
 */
package com.elverel.ldap;

import java.util.Objects;

/**
 * Wrapper for data that uniquely identifies a site of a domain controller.
 */
final class SiteCoordinate {
    private final String m_clientSite;              // Name of the parent client site
    private final String m_domainFqdn;              // FQDN of the domain that was queried
    private final String m_domainControllerHostname;    // Hostname of the domain controller

    /**
     * Static factory; it is the only way to create an instance because the constructor is private.
     */
    public static SiteCoordinate of(final String clientSite, final String domainFqdn, final String domainControllerHostname) {
        return new SiteCoordinate(clientSite, domainFqdn, domainControllerHostname);
    }

    private SiteCoordinate(final String clientSite, final String domainFqdn, final String domainControllerHostname) {
        m_clientSite = clientSite;
        m_domainFqdn = domainFqdn;
        m_domainControllerHostname = domainControllerHostname;
    }

    public String getClientSite() {
        return m_clientSite;
    }

    public String getDomainFqdn() {
        return m_domainFqdn;
    }

    public String getDomainControllerHostname() {
        return m_domainControllerHostname;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing exact classes instead of using instanceof keeps equality symmetric; the class
        // is final, so no subclass can get in the way.
        if (o == null || getClass() != o.getClass()) return false;
        final SiteCoordinate that = (SiteCoordinate) o;
        return Objects.equals(m_clientSite, that.m_clientSite) &&
                Objects.equals(m_domainFqdn, that.m_domainFqdn) &&
                Objects.equals(m_domainControllerHostname, that.m_domainControllerHostname);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_clientSite, m_domainFqdn, m_domainControllerHostname);
    }

    @Override
    public String toString() {
        return "SiteCoordinate{" +
                "clientSite='" + m_clientSite + '\'' +
                ", domainFqdn='" + m_domainFqdn + '\'' +
                ", domainControllerHostname='" + m_domainControllerHostname + '\'' +
                '}';
    }
}
