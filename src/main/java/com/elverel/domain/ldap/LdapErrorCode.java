/*
 * Error codes for directory failures; callers and tests compare against these names. Each constant
 * meets IErrorCode.name() through Enum.name(), with no code of its own. getFromJavaxException maps
 * a JNDI exception onto four of them.
 */
package com.elverel.domain.ldap;

import com.elverel.domain.exceptions.IErrorCode;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

public enum LdapErrorCode implements IErrorCode {
    CONFIGURATION_ERROR,
    DOMAIN_NOT_ACCEPT_LISTED,
    DYNAMIC_BIND_FAILED,
    FILE_NOT_FOUND,
    FILE_NOT_READABLE,
    GROUP_NOT_FOUND,
    KERBEROS_CONFIG_MISSING,
    LDAP_CONNECT_ERROR,
    LDAP_INVALID_CREDENTIALS,
    LDAP_NO_SUCH_OBJECT,
    LDAP_OPERATIONS_ERROR,
    NOT_UNIQUE_GROUP_SEARCH,
    NOT_UNIQUE_USER_SEARCH,
    SSL_HANDSHAKE_EXCEPTION,
    UNKNOWN_OBJECT,
    USER_NOT_FOUND;

    /**
     * Maps a JNDI exception to the code that callers act on; LdapConnectionFactory stops trying
     * further servers only on LDAP_INVALID_CREDENTIALS and SSL_HANDSHAKE_EXCEPTION.
     */
    public static LdapErrorCode getFromJavaxException(NamingException exc) {
        // A rejected bind, such as a wrong password, lands here; DiscoveryTest expects this code
        // for a wrong service password.
        if (exc instanceof AuthenticationException) {
            return LDAP_INVALID_CREDENTIALS;
        }
        // Both network failures share one code, and that code does not stop the factory from
        // trying the next server.
        if (exc instanceof CommunicationException || exc instanceof ServiceUnavailableException) {
            return LDAP_CONNECT_ERROR;
        }
        if (exc instanceof NameNotFoundException) {
            return LDAP_NO_SUCH_OBJECT;
        }
        // None of the checked classes subclasses another, so the order of the checks does not
        // change the result.
        return LDAP_OPERATIONS_ERROR;
    }
}
