/*
 * Ranks connections by their SRV record fields, keeps at most m_maxHostnames of them in comparator
 * order, and returns their server names.
 */
package com.elverel.ldap;

import com.google.common.collect.Comparators;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class ActiveDirectorySrvRecordHostnameRankingStrategy implements IActiveDirectoryHostnameRankingStrategy {

    // Lowest priority first; within a priority, highest weight first
    private static final Comparator<LdapConnection> SRV_RECORD_COMPARATOR =
            Comparator.comparing(LdapConnection::getPriority)
                    .thenComparing(Comparator.comparing(LdapConnection::getWeight).reversed());

    private final int m_maxHostnames;

    public ActiveDirectorySrvRecordHostnameRankingStrategy(final int maxHostnames) {
        m_maxHostnames = maxHostnames;
    }

    @Override
    public List<String> rankHostnames(final LdapConnectionIterable connectionList) {
        // Comparators.least keeps the k smallest elements in ascending order; for priority/weight
        // pairs 0/10, 0/50 and 1/100 with a maximum of 2, the result is the 0/50 host, then the
        // 0/10 host.
        return StreamSupport.stream(connectionList.spliterator(), false)
                .collect(Comparators.least(m_maxHostnames, SRV_RECORD_COMPARATOR))
                .stream()
                .map(LdapConnection::getServerName)
                .collect(Collectors.toList());
    }
}
