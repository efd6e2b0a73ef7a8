/*
 * Finds the site coordinate of a domain, given host names in priority order.
 */
package com.elverel.ldap;

import java.util.List;

public interface IActiveDirectorySiteDiscoveryStrategy
{
    SiteCoordinate getSiteCoordinateForDomain(String domain, List<String> hostnamePriority) throws Exception;
}
