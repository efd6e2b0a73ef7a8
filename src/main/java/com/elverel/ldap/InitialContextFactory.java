package com.elverel.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Builds a JNDI DNS context on the system resolver, for the SRV lookups of LdapConnectionFactory
 * and ADLdapConnectionManager.
 */
public class InitialContextFactory implements IDirContextFactory
{
    @Override
    public DirContext build() throws NamingException
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", "dns:");
        return new InitialDirContext(env);
    }
}
