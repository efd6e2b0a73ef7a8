/*
 * Shared view of a directory object, whose getType returns one of the three ObjectType kinds.
 * ILdapUser and ILdapGroup hide ATTRS with their own arrays.
 */
package com.elverel.domain.ldap;

public interface ILdapObject {
    String[] ATTRS = {"objectClass", "objectGUID"};

    enum ObjectType {
        USER,
        GROUP,
        FOREIGN_SECURITY_PRINCIPAL
    }

    ObjectType getType();

    String getDistinguishedName();

    String getDomain();

    String getUniqueIdentifier();
}
