/*
 * Supplies a fixed username and password to a JAAS login. Each NameCallback gets the name and each
 * PasswordCallback gets a new char array of the password. Any other callback type aborts the login
 * with UnsupportedCallbackException. Callbacks are handled in array order, so those placed before
 * an unsupported one are already filled when it throws.
 */
package com.elverel.ldap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name and password callbacks of a Kerberos login.
 */
public class GSSAPIUsernamePasswordCallbackHandler implements CallbackHandler
{
    private final String m_username;
    private final String m_password;

    public GSSAPIUsernamePasswordCallbackHandler(String username, String password)
    {
        m_username = username;
        m_password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
            {
                ((NameCallback) callback).setName(m_username);
            }
            else if (callback instanceof PasswordCallback)
            {
                ((PasswordCallback) callback).setPassword(m_password.toCharArray());
            }
            else
            {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
