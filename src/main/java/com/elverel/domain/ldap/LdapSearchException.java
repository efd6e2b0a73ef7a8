/*
 * DomainException subtype for search failures, with the same three constructors. DiscoveryTest
 * expects it, carrying LDAP_OPERATIONS_ERROR, for a malformed SRV record.
 */
package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

public class LdapSearchException extends DomainException {
    public LdapSearchException(IErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public LdapSearchException(IErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public LdapSearchException(IErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
