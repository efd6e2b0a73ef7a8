/*
 * Represents a foreign security principal whose SID is not stored but read on each call from the
 * first CN of its distinguished name.
 */
package com.elverel.ldap;

import com.elverel.domain.ldap.ILdapForeignSecurityPrincipal;
import com.elverel.domain.ldap.ILdapObject;

import java.util.UUID;

/**
 * A specific LDAP object type representing a foreign security principal.
 *
 */
public class LdapForeignSecurityPrincipal extends LdapObject implements ILdapForeignSecurityPrincipal {
  public LdapForeignSecurityPrincipal(String domain, String distinguishedName, UUID guid) {
    // The parent takes the name first and the domain last, so the arguments are reordered here.
    super(distinguishedName, guid, domain);
  }


  public String getSID() {
    return LdapUtils.getFirstCNFromDistinguishedName(m_distinguishedName);
  }

  @Override
  public ILdapObject.ObjectType getType() {
    return ILdapObject.ObjectType.FOREIGN_SECURITY_PRINCIPAL;
  }
}
