/*
 * DomainException subtype with only the code-and-message constructor, so it never wraps a cause.
 */
package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

public class LdapUserException extends DomainException {
    public LdapUserException(IErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
