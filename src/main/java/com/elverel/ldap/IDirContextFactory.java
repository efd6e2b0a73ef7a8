/*
 * Single-method factory for a DirContext; build may throw NamingException.
 */
package com.elverel.ldap;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public interface IDirContextFactory
{
    DirContext build() throws NamingException;
}
