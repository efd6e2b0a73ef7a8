/*
 * DomainException subtype for connection failures. Each constructor passes its arguments straight
 * to DomainException, so the error code is read as on any other DomainException.
 */
package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

public class LdapConnectException extends DomainException {
    public LdapConnectException(IErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public LdapConnectException(IErrorCode errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public LdapConnectException(IErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
