/*
 * A directory object kind that adds nothing to ILdapObject; ILdapSchemaConfiguration builds it
 * from a search result.
 */
package com.elverel.domain.ldap;

public interface ILdapForeignSecurityPrincipal extends ILdapObject {
}
