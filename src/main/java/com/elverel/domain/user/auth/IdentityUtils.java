package com.elverel.domain.user.auth;

import com.elverel.domain.user.UserIdentity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IdentityUtils {
    /**
     * Matches "domain\name": the domain in group 1, the name in group 2. A string that starts with
     * a backslash, such as a hex-escaped certificate, does not match.
     */
    public static final Pattern ACTIVE_DIRECTORY_DOMAIN_TOKENIZER = Pattern.compile("^([^\\\\]+)\\\\(.+)$", Pattern.DOTALL);

    private IdentityUtils() {
    }

    /**
     * Splits "domain\name"; any other name belongs to the default domain.
     */
    public static UserIdentity splitUsernameDomainString(String name, String defaultDomain) {
        Matcher matcher = name == null ? null : ACTIVE_DIRECTORY_DOMAIN_TOKENIZER.matcher(name);
        if (matcher != null && matcher.matches()) {
            return new UserIdentity(matcher.group(1), matcher.group(2));
        }
        return new UserIdentity(defaultDomain, name);
    }
}
