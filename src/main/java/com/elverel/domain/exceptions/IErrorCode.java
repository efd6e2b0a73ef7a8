package com.elverel.domain.exceptions;

/**
 * An error code carried by a {@link DomainException}.
 */
public interface IErrorCode {
    String name();
}
