/*
 * User view of a directory object; its ATTRS hides ILdapObject.ATTRS and also requests two photo
 * attributes.
 */
package com.elverel.domain.ldap;

public interface ILdapUser extends ILdapObject {
    String[] ATTRS = {"objectSid", "displayName", "mail", "sAMAccountName", "userPrincipalName",
                      "thumbnailPhoto", "jpegPhoto"};

    String getDisplayName();

    String getUsername();

    String getEmail();
}
