/*
 * Extends the plain group record with a MemberURL, which the constructor stores as given after
 * passing the shared group fields to LdapGroup.
 */
package com.elverel.ldap;

import java.util.UUID;

/**
 * A wrapper for an LDAP group with a memberURL.
 */
public class LdapDynamicGroup extends LdapGroup {

	private final MemberURL m_memberURL;

	public LdapDynamicGroup(
			String domain,
			String distinguishedName,
			UUID guid,
			String name,
			String email,
			String description,
			MemberURL memberURL)
	{
		super(domain, distinguishedName, guid, name, email, description);
		m_memberURL = memberURL;
	}

	public MemberURL getMemberURL()
	{
		return m_memberURL;
	}
}
