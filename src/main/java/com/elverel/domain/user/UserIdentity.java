package com.elverel.domain.user;

/**
 * A user name together with the domain it belongs to.
 */
public class UserIdentity {
    private final String m_domain;
    private final String m_userName;

    public UserIdentity(String domain, String userName) {
        m_domain = domain;
        m_userName = userName;
    }

    public String getDomain() {
        return m_domain;
    }

    public String getUserName() {
        return m_userName;
    }
}
