/*
 * Group view of a directory object; its ATTRS hides ILdapObject.ATTRS rather than adding to it.
 */
package com.elverel.domain.ldap;

public interface ILdapGroup extends ILdapObject {
    String[] ATTRS = {"name", "sAMAccountName", "mail", "description"};

    String getName();

    String getDescription();

    String getEmail();
}
