package com.elverel.ldap.acceptlist;

/**
 * An implementation of {@link ILdapAcceptListStrategy} that accepts every domain.
 */
public class LdapPermissiveAcceptListStrategy implements ILdapAcceptListStrategy {
    @Override
    public boolean isAcceptListed(final String fqdnToCheck) {
        // Accepts every input, including null, with no configuration or directory lookup.
        return true;
    }
}
