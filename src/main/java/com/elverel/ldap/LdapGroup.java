/*
 * Holds a group's directory identity plus its name, email and description as passed in, and always
 * reports itself as the GROUP object type.
 */
package com.elverel.ldap;

import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapObject;

import java.util.UUID;

/**
 * LdapGroup
 *
 * A specific LDAP object type representing a group.
 */
public class LdapGroup extends LdapObject implements ILdapGroup {

  private String m_name;
  private String m_email;
  private String m_description;

  public LdapGroup(String domain, String distinguishedName, UUID guid, String name, String email, String description) {
    // LdapObject takes the distinguished name first and the domain last, unlike this constructor.
    super(distinguishedName, guid, domain);
    m_name = name;
    m_email = email;
    m_description = description;
  }

  @Override
  public String getName() {
    return m_name;
  }

  @Override
  public String getDescription() {
    return m_description;
  }

  @Override
  public String getEmail() {
    return m_email;
  }

  @Override
  public ILdapObject.ObjectType getType() {
    return ILdapObject.ObjectType.GROUP;
  }

  @Override
  public String toString() {
    // Prints as domain, backslash, name; a null field prints as null.
    return getDomain() + "\\" + getName();
  }
}
