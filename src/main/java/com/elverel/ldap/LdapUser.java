package com.elverel.ldap;

import com.elverel.domain.ldap.ILdapObject;
import com.elverel.domain.ldap.ILdapUser;

import java.util.UUID;

import javax.naming.directory.SearchResult;

/**
 * A lightweight wrapper for an LDAP object that contains all the
 * information we need for an Active Directory user
 */
public class LdapUser extends LdapObject implements ILdapUser {
  private String m_securityId;
  private String m_displayName;
  private String m_email;
  private String m_username;
  private final String m_rawSAMAccountName;
  private final String m_rawUpn;
  private String m_upn;
  private boolean m_isCustomUpnSuffix;
  private byte[] m_thumbnailPhoto;
  private byte[] m_jpegPhoto;

  private static final int SAMACCOUNTNAME_SIZE_LIMIT = 20;
  
  public LdapUser(String domain, String distinguishedName, UUID guid, String securityId,
                  String displayName, String email, String username, String sAMAccountName, String userPrincipalName, byte[] thumbnailPhoto,
                  byte[] jpegPhoto) {
    super(distinguishedName, guid, domain);
    m_securityId = securityId;
    m_displayName = displayName;
    m_email = email;
    m_username = username;
    m_thumbnailPhoto = thumbnailPhoto;
    m_jpegPhoto = jpegPhoto;
    m_upn = userPrincipalName;
    m_rawUpn = userPrincipalName;
    m_rawSAMAccountName = sAMAccountName;

    // With no UPN, the username stands in for it. A UPN without "@" is kept as is, and the custom
    // suffix flag stays false.
    if (m_upn == null) {
      m_upn = m_username;
    } else if (m_upn.contains("@")) {
        // The custom suffix check uses the raw UPN before its suffix is removed.
        m_isCustomUpnSuffix = LdapUtils.isCustomUpnSuffix(m_rawUpn, m_distinguishedName);
        // The cut is at the last "@", so any earlier "@" stays in m_upn.
        m_upn = m_upn.substring(0, m_upn.lastIndexOf('@'));
    }
  }

  public LdapUser(SearchResult result, String searchString) {
    // sAMAccountName is read twice, once as the username and once as the unchanged raw value.
    this(LdapUtils.computeDomain(result.getNameInNamespace()),
        result.getNameInNamespace(),
        LdapUtils.readGUIDAttribute(result, "objectGUID"),
        LdapUtils.readSidAttribute(result, "objectSid"),
        LdapUtils.readStringAttribute(result, "displayName"),
        LdapUtils.readStringAttribute(result, "mail"),
        LdapUtils.readStringAttribute(result, "sAMAccountName"),
        LdapUtils.readStringAttribute(result, "sAMAccountName"),
        LdapUtils.readStringAttribute(result, "userPrincipalName"),
        LdapUtils.readByteArrayAttribute(result, "thumbnailPhoto"),
        LdapUtils.readByteArrayAttribute(result, "jpegPhoto"));
    /*
    * UPN logic detail. If:
    * 1. UPN suffix is the same as domain suffix for the user's domain-
    *    In this case, username is stripped away from UPN to make it more user friendly.
    * 2. UPN is of custom suffix and if user logged using the UPN-
    *    In this case, UPN will be stored as username for the user. This less user friendly but
    *    allows to login using the same UPN that the user tried to login.
    * UPN of the user will always be kept in the m_upn
    * */
    if ((m_rawUpn != null && m_rawUpn.equalsIgnoreCase(searchString)) ||
        (m_isCustomUpnSuffix && searchString.toLowerCase().contains(m_upn.toLowerCase()))) {
      // The username becomes the stripped UPN only if it is longer than 20 characters or still
      // contains "@". A 21-character UPN prefix replaces it; a 20-character one does not.
      if (m_upn.length() > SAMACCOUNTNAME_SIZE_LIMIT || m_upn.contains("@")) {
        m_username = m_upn;
      }
    }
  }

  public String getSecurityId() {
    return m_securityId;
  }

  @Override
  public String getDisplayName() {
    return m_displayName;
  }

  @Override
  public String getUsername() {
    return m_username;
  }

  @Override
  public String getEmail() {
    return m_email;
  }

  public String getRawUpn() {
    return m_rawUpn;
  }
  
  public String getRawSAMAccountName() {
    return m_rawSAMAccountName;
  }

  public String getUPN() {
    return m_upn;
  }

  /**
   * This may return the stripped UPN when the constructor replaced the username. The unchanged
   * value comes from getRawSAMAccountName.
   */
  public String getSAMAccountName() {
    return m_username;
  }

  @Override
  public ILdapObject.ObjectType getType() {
    return ILdapObject.ObjectType.USER;
  }

  @Override
  public String toString() {
    return getDomain() + "\\" + getUsername();
  }

  public byte[] getThumbnailPhoto() {
    return m_thumbnailPhoto;
  }

  public byte[] getJpegPhoto() {
    return m_jpegPhoto;
  }
}
