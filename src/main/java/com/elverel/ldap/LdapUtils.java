package com.elverel.ldap;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.elverel.domain.ldap.LdapConnectException;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;
import com.elverel.domain.ldap.SearchSetup;
import com.elverel.domain.user.auth.IdentityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;

public final class LdapUtils {
    private static final Joiner COMMA_JOINER = Joiner.on(",");
    private static final Joiner DOT_JOINER = Joiner.on(".");
    /**
     * Matches strings made only of two or more asterisks, such as "**" or "****", but not "*" or
     * "a**".
     */
    private static final Pattern MULTIPLE_STARS = Pattern.compile("^\\*\\*+$");
    /**
     * Matches one RDN whose attribute is dc, o or c. It is applied to lowercased parts, and DOTALL
     * lets the value span line breaks.
     */
    private static final Pattern SUPPORTED_ROOT_NAMING_ATTRIBUTES = Pattern.compile("^(dc|o|c)=.*$", Pattern.DOTALL);

    private LdapUtils() {
    }

    public static SearchSetup getSearchSetup(String searchDn, String searchString) {
        Matcher matcher = IdentityUtils.ACTIVE_DIRECTORY_DOMAIN_TOKENIZER.matcher(searchString);
        SearchSetup searchSetup = new SearchSetup();

        if (matcher.matches()) {
            searchSetup.searchDomain = matcher.group(1);
            searchSetup.searchDn = makeDn(matcher.group(1));
            searchSetup.searchString = escapeSearchString(matcher.group(2));
        } else {
            // split drops trailing empty strings, so "user@" yields one part and falls back to the
            // given searchDn.
            String[] atSignParts = searchString.split("@");
            if(atSignParts.length == 2) {
                searchSetup.searchDomain = atSignParts[1];
                searchSetup.searchDn = makeDn(atSignParts[1]);
                searchSetup.searchString = escapeSearchString(atSignParts[0]);
            } else if(atSignParts.length == 3){
                searchSetup.searchDomain = atSignParts[2];
                searchSetup.searchDn = makeDn(atSignParts[2]);
                searchSetup.searchString = escapeSearchString(atSignParts[0] + "@" + atSignParts[1]);
            } else {
                // No domain can be taken from the input, so the domain is derived from the
                // configured base DN.
                searchSetup.searchDomain = computeDomain(searchDn);
                searchSetup.searchDn = searchDn;
                searchSetup.searchString = escapeSearchString(searchString);
            }
        }

        return searchSetup;
    }

    /**
     * Never derives the base or domain from the input; both come from the arguments. The tokenizer
     * is used only to keep group 2 as the name.
     */
    public static SearchSetup getOpenLdapSearchSetup(String searchDn, String searchString, String domain) {
        Matcher matcher = IdentityUtils.ACTIVE_DIRECTORY_DOMAIN_TOKENIZER.matcher(searchString);
        SearchSetup searchSetup = new SearchSetup();

        if (matcher.matches()) {
            searchSetup.searchString = escapeSearchString(matcher.group(2));
        } else {
            searchSetup.searchString = escapeSearchString(searchString);
        }

        searchSetup.searchDomain = domain;
        searchSetup.searchDn = searchDn;
        return searchSetup;
    }

    /**
     * Builds a template for String.format: "mail" gives "(mail=%s)". The attribute name itself is
     * not escaped.
     */
    public static String formatAttrSearch(String attribute) {
        return "(" + attribute + "=%s)";
    }

    /**
     * Splits on dots: "corp.example.com" becomes "DC=corp,DC=example,DC=com".
     */
    public static String makeDn(String domain) {
        List<String> parts = new ArrayList<String>();
        for (String part : domain.split("\\.")) {
            parts.add("DC=" + part);
        }
        return COMMA_JOINER.join(parts);
    }

    /**
     * A single '*' stays a wildcard, and parentheses become hex escapes so they cannot open or
     * close filter groups.
     */
    private static String escapeSearchString(String searchString) {
        if (MULTIPLE_STARS.matcher(searchString).matches()) {
            return "*"; // If the search string is a sequencee of * >= 2
        }

        // Escape parentheses as per LDAP filter syntax (RFC4515).
        searchString = searchString.replace("(", "\\28");
        searchString = searchString.replace(")", "\\29");

        // Replace '\0x' or '\0X' with '\'.
        searchString = searchString.replaceAll("\\\\0[Xx]", "\\\\");

        return searchString;
    }

    /**
     * Returns the value from Attribute.get() as text. It returns null when the name is blank or
     * the entry lacks the attribute, and any exception is rethrown as RuntimeException.
     */
    public static String readStringAttribute(SearchResult result, String attribute) {
        if (Strings.isNullOrEmpty(attribute)) {
            return null;
        } else {
            try {
                Attribute attr = result.getAttributes().get(attribute);
                String value = null;
                if (attr != null) {
                    value = attr.get().toString();
                }

                return value;
            } catch (Exception e) {
                throw new RuntimeException("failed to get attribute: " + attribute, e);
            }
        }
    }

    /**
     * Expects a byte[] of at least 16 bytes. A String value or a shorter array ends in the wrapped
     * RuntimeException.
     */
    public static UUID readGUIDAttribute(SearchResult result, String attribute) {
        if (Strings.isNullOrEmpty(attribute)) {
            return null;
        }

        try {
            Attribute attr = result.getAttributes().get(attribute);

            if (attr == null) {
                return null;
            }

            // The UUID is parsed from the reordered text, so its bits follow the dashed string
            // rather than the raw byte order.
            return UUID.fromString(convertToDashedString((byte[])attr.get()));
        } catch (Exception e) {
            throw new RuntimeException("failed to get attribute: " + attribute, e);
        }
    }

    /**
     * Returns the S-1-... text, or null for a blank name or a missing attribute.
     */
    public static String readSidAttribute(SearchResult result, String attribute) {
        if (Strings.isNullOrEmpty(attribute)) {
            return null;
        }

        try {
            Attribute attr = result.getAttributes().get(attribute);

            if (attr == null) {
                return null;
            }

            return convertSidToStringSid((byte[])attr.get());
        } catch (Exception e) {
            throw new RuntimeException("failed to get attribute: " + attribute, e);
        }
    }

    /**
     * The first three groups are written byte-reversed and the last two in stored order. Bytes 00
     * 01 02 … 0f give "03020100-0504-0706-0809-0a0b0c0d0e0f". Bytes past index 15 are ignored.
     */
    public static String convertToDashedString(byte[] objectGUID){
        StringBuilder displayStr = new StringBuilder();
        displayStr.append( prefixZeros(objectGUID[3] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[2] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[1] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[0] & 0xFF));

        displayStr.append("-");

        displayStr.append( prefixZeros(objectGUID[5] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[4] & 0xFF));

        displayStr.append("-");

        displayStr.append( prefixZeros(objectGUID[7] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[6] & 0xFF));

        displayStr.append( "-");

        displayStr.append( prefixZeros(objectGUID[8] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[9] & 0xFF));

        displayStr.append("-");

        displayStr.append( prefixZeros(objectGUID[10] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[11] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[12] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[13] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[14] & 0xFF));
        displayStr.append( prefixZeros(objectGUID[15] & 0xFF));

        return displayStr.toString();
    }

    /**
     * Pads a value in 0..255 to two lowercase hex digits: 10 gives "0a" and 200 gives "c8".
     */
    private static String prefixZeros(int value){
        if (value <= 0xF) {
            StringBuilder sb = new StringBuilder("0");
            sb.append(Integer.toHexString(value));
            return sb.toString();
        } else {
            return Integer.toHexString(value);
        }
    }

    public static String[] getAttributes(Set<String> attrs) {
        return attrs.toArray(new String[attrs.size()]);
    }

    /**
     * Lowercases the DN and joins the values of its "dc=" components with dots:
     * "CN=Ann,OU=Staff,DC=Corp,DC=Example" gives "corp.example". A null DN gives null, and a DN
     * with no dc component gives "".
     */
    public static String computeDomain(String distinguishedName) {
        String domain = null;
        if (distinguishedName != null) {
            distinguishedName = distinguishedName.toLowerCase();
            List<String> path = new ArrayList<String>();
            for (String part : distinguishedName.split(",")) {
                if (part.startsWith("dc=")) {
                    path.add(part.replace("dc=", ""));
                }
            }

            domain = DOT_JOINER.join(path);
        }

        return domain;
    }

    /**
     * Keeps the trailing run of dc, o or c components and stops at the first other one.
     * "CN=A,OU=B,O=Org,C=US" gives "o=org,c=us". Blank input or a DN with no such suffix returns
     * defaultRoot.
     */
    public static String extractRootFromDistinguishedName(String dn, String defaultRoot) {
        if (StringUtils.isBlank(dn)) {
            return defaultRoot;
        }

        String normalizedDn = dn.toLowerCase();
        String[] dnParts = normalizedDn.split(",");
        List<String> rootParts = Lists.newArrayList();
        for (int i = dnParts.length-1; i >= 0; i--) {
            String dnPart = dnParts[i];
            if (!SUPPORTED_ROOT_NAMING_ATTRIBUTES.matcher(dnPart).matches()) {
                break;
            }

            // The loop runs right to left, so inserting at index 0 restores the left-to-right
            // order.
            rootParts.add(0, dnPart);
        }
        return rootParts.isEmpty() ? defaultRoot : COMMA_JOINER.join(rootParts);
    }

    /**
     * The backslash is replaced first; done later, it would re-escape the backslashes inserted for
     * the other characters. For example, "a*(b)" gives "a\2A\28b\29".
     */
    public static String escapeMemberString(String member) {
        member = member.replace("\\", "\\5C");
        member = member.replace("(", "\\28");
        member = member.replace(")", "\\29");
        member = member.replace("*", "\\2A");
        member = member.replace("/", "\\2F");

        return member;
    }

    /**
     * Only '/' is replaced, with \2F; commas and other DN special characters pass through
     * unchanged.
     */
    public static String escapeSearchDN(String dn) {
        dn = dn.replace("/", "\\2F");
        return dn;
    }

    /**
     * Takes the text before the first comma and removes every "CN=" or "cn=" in it:
     * "CN=Ann,OU=Staff" gives "Ann".
     */
    public static String getFirstCNFromDistinguishedName(String distinguishedName) {
        String firstCn = distinguishedName.split(",")[0];
        firstCn = firstCn.replace("CN=", "");
        return firstCn.replace("cn=", "");
    }

    public static String getLDAPUrl(long port, String serverName) {
        // Port is not required... So don't add it if 0L
        StringBuilder url = new StringBuilder("ldap://").append(serverName);
        if (port != 0L) {
            url.append(":").append(port);
        }
        return url.toString();
    }

    /**
     * Unlike the other readers, only a null name returns null. NamingException becomes
     * LdapSearchException with UNKNOWN_OBJECT, and a non-byte[] value throws an unwrapped
     * ClassCastException.
     */
    public static byte[] readByteArrayAttribute(SearchResult result, String attribute) {
        try {
            if (attribute == null) {
                return null;
            }

            Attribute attr = result.getAttributes().get(attribute);
            return attr == null ? null : (byte[])attr.get();
        } catch (NamingException exc) {
            throw new LdapSearchException(LdapErrorCode.UNKNOWN_OBJECT, exc);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw
     * newLDAPSearchException(e)". The code comes from LdapErrorCode and the cause is kept.
     */
    public static LdapSearchException newLDAPSearchException(NamingException exc) {
        return new LdapSearchException(LdapErrorCode.getFromJavaxException(exc), exc);
    }

    /**
     * Same mapping as the search variant, but it produces an LdapConnectException.
     */
    public static LdapConnectException newLDAPConnectException(NamingException exc) {
        return new LdapConnectException(LdapErrorCode.getFromJavaxException(exc), exc);
    }

    public static MemberURL readMemberURL(String memberURL) {
        if (memberURL == null) {
            throw new IllegalArgumentException("memberURL cannot be null");
        }

        if (!memberURL.startsWith("ldap:///")) {
            throw new IllegalArgumentException("Improper format of group memberURL, does not start with ldap:///");
        }

        String[] parameters = memberURL.substring(8).split("\\?");
        String filter = "";

        // Input without a scope part is rejected. Parts after the fourth are ignored.
        if (parameters.length < 3) {
            throw new IllegalArgumentException("Improper format of group memberURL,memberURL requires four sections separated by question marks");
        }

        if (parameters.length == 3) {
            filter = "(objectclass=*)";
        } else {
            filter = parameters[3];
        }

        // The match is case-sensitive. "base", an empty scope, "SUB" or any other text stays
        // OBJECT_SCOPE.
        int scope = SearchControls.OBJECT_SCOPE;
        switch (parameters[2]) {
            case "one":
                scope = SearchControls.ONELEVEL_SCOPE;
                break;
            case "sub" :
                scope = SearchControls.SUBTREE_SCOPE;
                break;
            default:
                break;
        }

        return new MemberURL(parameters[0], parameters[1], scope, filter);
    }

    /**
     * Returns true at the first class found among the attribute's values; an empty set returns
     * false.
     */
    public static boolean classSetMatchesAttribute(Attribute attr, Set<String> classes) {
        for (String objectClass : classes) {
            if (attr.contains(objectClass)) {
                return true;
            }
        }
        return false;
    }

    /*
        Converts a binary SID to its S-R-I-SA-SA... string form.
           Field                 Length (in bytes)
           Revision              1 (always 1)
           Sub authority count   1
           Identifier authority  6 (big-endian)
           Sub authority N       4 (little-endian)
    */
    public static String convertSidToStringSid(byte[] sid) {

        // The array length is not checked, so a truncated SID throws
        // ArrayIndexOutOfBoundsException.
        if (sid[0] != 1) {
            throw new IllegalArgumentException("SID revision must be 1");
        }

        StringBuilder stringSidBuilder = new StringBuilder("S-1-");
        int subAuthorityCount = sid[1] & 0xFF;
        long identifierAuthority = 0;
        int offset = 2;
        int size = 6;

        for (int i = 0; i < size; i++) {
            // Builds a 48-bit big-endian value from bytes 2..7: 00 00 00 00 00 05 gives 5.
            identifierAuthority |= (long) (sid[offset + i] & 0xFF) << (8 * (size - 1 - i));
        }

        // Values below 2^32 are printed in decimal, and larger ones as "0x" followed by uppercase
        // hex.
        if (identifierAuthority < Math.pow(2, 32)) {
            stringSidBuilder.append(Long.toString(identifierAuthority));
        } else {
            stringSidBuilder.append("0x")
                .append(Long.toHexString(identifierAuthority).toUpperCase());
        }

        // Sub-authorities begin after the 8-byte header. Each is read as unsigned little-endian
        // into a long, so 12 00 00 00 gives 18 and "01 01 00 00 00 00 00 05 12 00 00 00" becomes
        // "S-1-5-18".
        offset = 8;
        size = 4;
        for (int i = 0; i < subAuthorityCount; i++) {
            long subAuthority = 0;
            for (int j = 0; j < size; j++) {
                subAuthority |= (long)(sid[offset + j] & 0xFF) << (8 * j);
            }
            stringSidBuilder.append("-").append(subAuthority);
            offset += size;
        }
        return stringSidBuilder.toString();
    }

    public static boolean isCustomUpnSuffix(String upn, String distinguishedName) {
        if (upn.contains("@")) {
            String upnSuffix = upn.substring(upn.lastIndexOf('@') + 1);
            String domainFromDn = computeDomain(distinguishedName);
            if (!upnSuffix.equalsIgnoreCase(domainFromDn)) {
                return true;
            }
        }
        return false;
    }
}
