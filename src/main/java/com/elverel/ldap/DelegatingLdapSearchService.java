/*
 * Implements the LDAP search service by forwarding each call, with the same arguments, to a single
 * delegate fixed at construction, and returning the delegate's result. It adds no caching,
 * checking or error handling, so the delegate's exceptions and null results reach the caller
 * unchanged. The Spring constructor builds the delegate from application config through
 * ILdapSearchServiceFactory, and the second constructor accepts any implementation directly.
 */
package com.elverel.ldap;

import com.tableau.core.config.IAppConfig;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapGroupIterable;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.ILdapUserIterable;
import com.elverel.domain.ldap.ILdapUsersInGroupVisitor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Delegates every call to an ILdapSearchService, either created from the app config or supplied directly.
 */
@Service
public class DelegatingLdapSearchService implements ILdapSearchService {

    /**
     * Assigned once and readable by subclasses; nothing checks it for null, so a null given to the
     * second constructor surfaces as a NullPointerException on the first forwarded call.
     */
    protected final ILdapSearchService m_delegate;

    /**
     * Spring uses this constructor; the factory decides which implementation the config calls for.
     */
    @Autowired
    public DelegatingLdapSearchService(final IAppConfig app) {
        m_delegate = ILdapSearchServiceFactory.createILdapSearchService(app);
    }

    /**
     * Bypasses the factory, letting a caller supply the implementation.
     */
    public DelegatingLdapSearchService(final ILdapSearchService searchService) {
        m_delegate = searchService;
    }

    /*
     * ILdapSearchService implementation
     */
    @Override
    public ILdapUser findUser(final String userSearchString) {
        return m_delegate.findUser(userSearchString);
    }

    @Override
    public ILdapUser findUser(final String domain,
                              final String nameInCertificate,
                              final byte[] certificate) {
        // The raw certificate bytes and the name taken from the certificate are passed through as
        // given, and the delegate does the matching.
        return m_delegate.findUser(domain, nameInCertificate, certificate);
    }

    @Override
    public ILdapUser logonUser(final String qualifiedUserName, final String password) {
        // The credential check happens entirely in the delegate; the password is only passed
        // through, not kept here.
        return m_delegate.logonUser(qualifiedUserName, password);
    }

    @Override
    public ILdapGroup findGroup(final String groupSearchString) {
        return m_delegate.findGroup(groupSearchString);
    }

    @Override
    public ILdapUserIterable findUsers (final String userSearchString) {
        return m_delegate.findUsers(userSearchString);
    }

    @Override
    public long countUsers(final String userSearchString) {
        return m_delegate.countUsers(userSearchString);
    }

    @Override
    public ILdapGroupIterable findGroups (final String groupSearchString) {
        return m_delegate.findGroups(groupSearchString);
    }

    @Override
    public long countGroups(final String groupSearchString) {
        return m_delegate.countGroups(groupSearchString);
    }

    @Override
    public ILdapGroupIterable getGroupsOfUser(final String userstring) {
        return m_delegate.getGroupsOfUser(userstring);
    }

    @Override
    public long countGroupsOfUser(final String username) {
        return m_delegate.countGroupsOfUser(username);
    }

    @Override
    public ILdapUserIterable getUsersOfGroup(final String groupname) {
        return m_delegate.getUsersOfGroup(groupname);
    }

    @Override
    public long countUsersInGroup(final String groupname)
    {
        return m_delegate.countUsersInGroup(groupname);
    }

    @Override
    public int countNestedUsersInGroup(final String groupname) {
        return m_delegate.countNestedUsersInGroup(groupname);
    }

    @Override
    public void visitUsersInGroup(final String groupname, final ILdapUsersInGroupVisitor visitor) {
        // Visitor callbacks happen however the delegate invokes them; this method returns once the
        // delegate does.
        m_delegate.visitUsersInGroup(groupname, visitor);
    }

    @Override
    public ILdapUser findUserUsingCredentials(final String username, final String password, final String userSearchString) {
        return m_delegate.findUserUsingCredentials(username, password, userSearchString);
    }

    @Override
    public ILdapUserIterable findUsersBasedOnLegacyIdentityInformation(final String username, final String domain) {
        return m_delegate.findUsersBasedOnLegacyIdentityInformation(username, domain);
    }


}
