/*
 * Unchecked exception that carries an IErrorCode beside the usual message and cause. Each
 * constructor stores the code as given, and getErrorCode hands it back so a handler such as
 * LdapExample can print the code with the message.
 */
package com.elverel.domain.exceptions;

/**
 * An unchecked exception that carries the error code of what failed.
 */
public class DomainException extends RuntimeException {
    private final IErrorCode m_errorCode;

    public DomainException(IErrorCode errorCode, String message) {
        super(message);
        m_errorCode = errorCode;
    }

    public DomainException(IErrorCode errorCode, Throwable cause) {
        super(cause);
        m_errorCode = errorCode;
    }

    public DomainException(IErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        m_errorCode = errorCode;
    }

    public IErrorCode getErrorCode() {
        return m_errorCode;
    }
}
