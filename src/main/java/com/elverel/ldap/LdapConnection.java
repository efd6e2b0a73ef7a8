/*
 * Immutable holder of one directory server's priority, weight, port and host name;
 * connectToDirectoryService reads only the port and the host name.
 */
package com.elverel.ldap;

public class LdapConnection
{
    private final long m_priority;
    private final long m_weight;
    private final long m_port;
    private final String m_hostname;

    public LdapConnection(long priority, long weight, long port, String hostname)
    {
        m_priority = priority;
        m_weight = weight;
        m_port = port;
        m_hostname = hostname;
    }

    public long getPriority()
    {
        return m_priority;
    }

    public long getWeight()
    {
        return m_weight;
    }

    public long getPort()
    {
        return m_port;
    }

    public String getServerName()
    {
        return m_hostname;
    }
}
