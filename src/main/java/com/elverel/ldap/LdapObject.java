package com.elverel.ldap;

import com.elverel.domain.ldap.ILdapObject;

import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An abstract representation of an LDAP object. This can be a user,
 * group, or any other type of object in LDAP. This is not intended
 * to be used by any methods outside the LDAP library (com.elverel.ldap).
 */
abstract class LdapObject implements ILdapObject {

  protected String m_distinguishedName;
  protected String m_domain;
  protected UUID m_guid;

  public LdapObject(String distinguishedName, UUID guid, String domain) {
    m_distinguishedName = distinguishedName;
    m_domain = domain;
    m_guid = guid;
  }

  public String getDistinguishedName() {
    return m_distinguishedName;
  }

  public UUID getGUID() {
    return m_guid;
  }

  public String getDomain() {
    return m_domain;
  }

  /*
   Use the distinguished name instead of the GUID when we have no GUID.
  */
  public String getUniqueIdentifier() {
    return m_guid == null ? m_distinguishedName : m_guid.toString();
  }

  @Override
  public abstract ILdapObject.ObjectType getType();

  @Override
  public int hashCode() {
    // Hashes only the distinguished name, matching equals, so equal objects share a hash code.
    return new HashCodeBuilder(17, 29).
      append(m_distinguishedName).
      toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Any two LdapObject subclasses can be equal, for example a user and a group with the same
    // distinguished name. A null argument returns false here.
    if (!(obj instanceof LdapObject)) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    LdapObject rhs = (LdapObject) obj;

    // The GUID and domain play no part in equality.
    return new EqualsBuilder().
      append(m_distinguishedName, rhs.getDistinguishedName()).
      isEquals();
  }
}
