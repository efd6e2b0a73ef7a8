/*
 * Tests both byte-level halves of the CLDAP ping: the encoded search request, decoded with
 * UnboundID's LDAPMessage reader, and the parsing of a hand-built answer. answer encodes the
 * netlogon value itself, so the parser is checked against exact bytes, covering a message-id
 * mismatch, an empty client site and a multi-byte UTF-8 site name.
 */
package com.elverel.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.asn1.ASN1Set;
import com.unboundid.asn1.ASN1StreamReader;
import com.unboundid.ldap.protocol.LDAPMessage;
import com.unboundid.ldap.sdk.Filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The CLDAP ping that ActiveDirectoryCldapPingSiteDiscoveryStrategy sends and the answer it reads.
 */
class CldapMessageTest {
    @Test
    void searchRequestAsksTheRootDseForNetlogon() throws Exception {
        // The domain passed in has surrounding spaces and dots, and the filter below expects it
        // stripped to corp.example.test.
        byte[] request = ActiveDirectoryCldapPingSiteDiscoveryStrategy.searchRequest(42, " .corp.example.test. ", "192.0.2.10");
        LDAPMessage message = LDAPMessage.readFrom(new ASN1StreamReader(new ByteArrayInputStream(request)), false);
        assertEquals(42, message.getMessageID());
        assertEquals("", message.getSearchRequestProtocolOp().getBaseDN());
        assertEquals(List.of("NetLogon"), message.getSearchRequestProtocolOp().getAttributes());
        assertEquals(Filter.createANDFilter(Filter.createEqualityFilter("DnsDomain", "corp.example.test"),
                                            Filter.createEqualityFilter("Host", "192.0.2.10"),
                                            Filter.createEqualityFilter("NtVer", new byte[] {6, 0, 0, 0})),
                     message.getSearchRequestProtocolOp().getFilter());
    }

    /** A netlogon answer: a 24-byte header, then eight names, the last the client's site. */
    static byte[] answer(int messageId, String clientSite) throws Exception {
        ByteArrayOutputStream netlogon = new ByteArrayOutputStream();
        netlogon.write(new byte[24]);
        for (String name : new String[] {"corp.example.test", "corp.example.test", "dc1.corp.example.test", "CORP", "DC1",
                                         "", "Default-First-Site-Name", clientSite}) {
            // Each name is written as length-prefixed labels split at dots and ended by a zero
            // byte, so corp.example.test becomes 4 corp 7 example 4 test 0, and an empty name is
            // the zero byte alone.
            for (String label : name.isEmpty() ? new String[0] : name.split("\\.")) {
                byte[] bytes = label.getBytes("UTF-8");
                // write(int) keeps only the low byte, so one byte holds the label length.
                netlogon.write(bytes.length);
                netlogon.write(bytes);
            }
            netlogon.write(0);
        }
        // Wraps the value as an LDAP message: the id, then a search result entry (tag 0x64) with
        // an empty DN and one attribute, Netlogon, holding the bytes.
        return new ASN1Sequence(new ASN1Element[] {
            new ASN1Integer(messageId),
            new ASN1Sequence((byte) 0x64, new ASN1Element[] {
                new ASN1OctetString(""),
                new ASN1Sequence(new ASN1Element[] {
                    new ASN1Sequence(new ASN1Element[] {
                        new ASN1OctetString("Netlogon"),
                        new ASN1Set(new ASN1Element[] {new ASN1OctetString(netlogon.toByteArray())})})})})
        }).encode();
    }

    @Test
    void searchResultReadsTheClientSiteOfTheMatchingMessageOnly() throws Exception {
        // The domain is read from the answer, while the server name is the one passed in.
        assertEquals(SiteCoordinate.of("Branch-Site", "corp.example.test", "dc1"),
                     ActiveDirectoryCldapPingSiteDiscoveryStrategy.searchResult(answer(7, "Branch-Site"), 7, "dc1"));
        // An answer to another message id yields null.
        assertNull(ActiveDirectoryCldapPingSiteDiscoveryStrategy.searchResult(answer(8, "Branch-Site"), 7, "dc1"));
        assertNull(ActiveDirectoryCldapPingSiteDiscoveryStrategy.searchResult(answer(7, ""), 7, "dc1"));
        // A label is read by its length byte, here one of 45 bytes of UTF-8.
        String site = "Z\u00fcrich-Branch-Office-With-A-Rather-Long-Name";
        // The label is 44 characters but 45 bytes, since ü takes two bytes in UTF-8; reading by
        // character count would cut it short.
        assertEquals(SiteCoordinate.of(site, "corp.example.test", "dc1"),
                     ActiveDirectoryCldapPingSiteDiscoveryStrategy.searchResult(answer(7, site), 7, "dc1"));
    }
}
