package com.elverel.ldap;

import com.google.common.annotations.VisibleForTesting;
import com.unboundid.asn1.ASN1Boolean;
import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Enumerated;
import com.unboundid.asn1.ASN1Exception;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.asn1.ASN1StreamReader;
import com.unboundid.asn1.ASN1StreamReaderSequence;
import com.unboundid.asn1.ASN1StreamReaderSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the Active Directory site of a domain by sending a CLDAP ping, an LDAP search over UDP, to
 * each domain controller and keeping the first usable answer. Controllers and local addresses are
 * tried in parallel, not one after another.
 */
public class ActiveDirectoryCldapPingSiteDiscoveryStrategy implements IActiveDirectorySiteDiscoveryStrategy {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveDirectoryCldapPingSiteDiscoveryStrategy.class);
    private static final int THREAD_POOL_SIZE = 19;
    private static final SecureRandom MESSAGE_ID_RANDOM = new SecureRandom();
    private final int m_udpPort;
    private final Map<String, Integer> m_domainToUdpPortMap;
    private final Duration m_receiveTimeout;
    private final Duration m_strategyTimeout;

    public ActiveDirectoryCldapPingSiteDiscoveryStrategy(final int udpPort,
                                                         final Map<String, Integer> domainToUdpPortMap,
                                                         final Duration receiveTimeout,
                                                         final Duration strategyTimeout) {
        m_udpPort = udpPort;
        m_domainToUdpPortMap = domainToUdpPortMap;
        m_receiveTimeout = receiveTimeout;
        m_strategyTimeout = strategyTimeout;
    }

    /**
     * Returns null when domainControllerList is empty, no answer arrives within m_strategyTimeout
     * or every answer is rejected.
     */
    @Override
    public SiteCoordinate getSiteCoordinateForDomain(final String domainFqdn,
                                                     final List<String> domainControllerList) throws Exception {
        if (domainControllerList.isEmpty()) {
            return null;
        }

        // Object used to retain the finishing result, “site” info from the first responsive domain
        // to answer, for later retrieval in the main thread. Only the first to answer will win, so all others
        // will do nothing instead.
        final AtomicReference<SiteCoordinate> siteCoordinateRef = new AtomicReference<>();

        // Only the task that stores the first result counts this down, so the wait below ends
        // early only on success. Failed pings never release it.
        final CountDownLatch latch = new CountDownLatch(1);

        // Use at most THREAD_POOL_SIZE threads for the pings
        final ExecutorService executorService = Executors
                .newFixedThreadPool(Math.min(domainControllerList.size(), THREAD_POOL_SIZE));

        for (final String domainControllerHostname : domainControllerList) {
            try {
                // Try to send any search request from all possible sources.
                // For every domain controller, iterate to try every non-loopback network interface and every
                // network address associated with the interface.
                final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                while (networkInterfaces.hasMoreElements()) {
                    final NetworkInterface networkInterface = networkInterfaces.nextElement();
                    if (networkInterface.isLoopback()) {
                        // Skip the loopback interfaces
                        continue;
                    }

                    //For interface, consider all the addresses associated with it
                    for(final InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        // This address goes into the request's Host filter. IPv6 addresses of the
                        // interface are used as well.
                        final String hostAddress = interfaceAddress.getAddress().getHostAddress();

                        // There is one task per controller and local address. With 3 controllers
                        // and 4 addresses each there are 12 tasks and a pool of 3 threads, so 9
                        // wait in the queue.
                        executorService.execute(() -> {
                                    try {
                                        final SiteCoordinate siteCoordinate = getSiteCoordinateForDomainAndAddress(domainFqdn,
                                                hostAddress, domainControllerHostname);

                                        if (null != siteCoordinate) {
                                            LOGGER.debug("Found siteCoordinate={}", siteCoordinate);

                                            // Set only if this is the first result.
                                            if (siteCoordinateRef.compareAndSet(null, siteCoordinate)) {
                                                LOGGER.info("Set siteCoordinate={}", siteCoordinate);
                                                latch.countDown();
                                            }
                                        }
                                    } catch (final Exception e) {
                                        LOGGER.warn("Failure while determining site for domainFqdn={}, domainControllerHostname={}",
                                                domainFqdn, domainControllerHostname, e);
                                    }
                                }
                        );
                    }
                }
            } catch (final Exception e) {
                // If there is a failure to retrieve site info for a particular domain controller that is ok and we will try
                // to get the site info from the next one.
                LOGGER.warn("Failure while determining site for domainFqdn={}, domainControllerHostname={}",
                        domainFqdn, domainControllerHostname, e);
            }
        }

        // The await result is ignored. Whether a site was found is read from siteCoordinateRef
        // afterwards.
        try {
            // Main thread work is blocked until we finish getting site coordinates or wait time expires
            latch.await(m_strategyTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            LOGGER.warn("Thread was interrupted while waiting for CLDAP Ping completions", e);
            Thread.currentThread().interrupt();
        }

        // shut down the executor with forced shutdown, interrupting any pings still running
        executorService.shutdownNow();

        // shutdownNow does not wait for running tasks, so a result stored after this read is not
        // returned.
        final SiteCoordinate siteCoordinate = siteCoordinateRef.get();

        if (null == siteCoordinate) {
            // If the request times out, reporting this warning that a search request was not responded before timeout
            LOGGER.warn("CLDAP Ping requests timed out; no site was found for domainFqdn={}", domainFqdn);
        }

        return siteCoordinate;
    }

    /**
     * Sends one ping to one controller and waits for one reply. The socket binds to any local
     * address; hostAddress only appears in the Host filter. A missing reply surfaces as
     * SocketTimeoutException, and a reply with another message id gives null.
     */
    private SiteCoordinate getSiteCoordinateForDomainAndAddress(final String domainFqdn,
                                                                final String hostAddress,
                                                                final String domainControllerHostname) throws IOException, ASN1Exception {

        // The FQDN is lowercased so the port map lookup matches, which means keys of
        // m_domainToUdpPortMap must be lowercase.
        final String normalizedDomainFqdn = domainFqdn.toLowerCase().trim();

        // Random message id per request; the response is matched against it
        final int messageId = MESSAGE_ID_RANDOM.nextInt(Integer.MAX_VALUE);

        final byte[] outgoingBuf = searchRequest(messageId, normalizedDomainFqdn, hostAddress);
        try (final DatagramSocket socket = new DatagramSocket()) {

            final int udpPort = m_domainToUdpPortMap.getOrDefault(normalizedDomainFqdn, m_udpPort);
            LOGGER.debug("Sending CLDAP Ping to domainControllerHostname={} on port={} for domainFqdn={}, hostAddress={}",
                    domainControllerHostname, udpPort, normalizedDomainFqdn, hostAddress);

            // An unresolvable name throws UnknownHostException, which the calling task logs.
            final InetAddress domainControllerAddress = InetAddress.getByName(domainControllerHostname);
            // Only accept datagrams from the domain controller that was pinged
            socket.connect(domainControllerAddress, udpPort);

            final DatagramPacket outgoingPacket = new DatagramPacket(outgoingBuf, outgoingBuf.length,
                    domainControllerAddress, udpPort);
            socket.send(outgoingPacket);

            // receive drops bytes past 1024, so a longer reply reaches searchResult cut short.
            final byte[] incomingBuf = new byte[1024];
            final DatagramPacket incomingPacket = new DatagramPacket(incomingBuf, incomingBuf.length);

            LOGGER.debug("Waiting on CLDAP Ping response");

            // Bound the wait for this domain controller's response
            socket.setSoTimeout((int) m_receiveTimeout.toMillis());

            // A zero m_receiveTimeout means this wait has no limit. Durations above
            // Integer.MAX_VALUE milliseconds do not survive the int cast.
            socket.receive(incomingPacket);

            LOGGER.debug("CLDAP Ping response received");

            // The whole buffer is parsed rather than just getLength() bytes. Bytes after the
            // datagram stay zero.
            return searchResult(incomingBuf, messageId, domainControllerHostname);
        }
    }

    /**
     * Builds the BER-encoded LDAPMessage { messageId, SearchRequest } for the ping. The empty
     * baseObject with base scope addresses the root DSE.
     */
    @VisibleForTesting
    static byte[] searchRequest(final int messageId,
                                final String domainFqdn,
                                final String host) {
        // See LDAPv3 RFC4511
        //
        // SearchRequest ::= [APPLICATION 3] SEQUENCE {
        //   baseObject      LDAPDN,
        //   scope           ENUMERATED {
        //        baseObject              (0),
        //        singleLevel             (1),
        //        wholeSubtree            (2),
        //        ...  },
        //   derefAliases    ENUMERATED {
        //        neverDerefAliases       (0),
        //        derefInSearching        (1),
        //        derefFindingBaseObj     (2),
        //        derefAlways             (3) },
        //   sizeLimit       INTEGER (0 ..  maxInt),
        //   timeLimit       INTEGER (0 ..  maxInt),
        //   typesOnly       BOOLEAN,
        //   filter          Filter,
        //   attributes      AttributeSelection }

        // The filter is an AND of three equality matches:
        //   DnsDomain = the passed domain
        //   Host      = the passed host
        //   NtVer     = 6
        // and the only requested attribute is NetLogon.

        // NtVer=6 as a little-endian 32-bit value
        final String ntVer = String.format("%c%c%c%c", 6,0, 0, 0);

        // This only trims and strips outer dots, so " .a.b. " becomes "a.b". Case is kept, unlike
        // the caller's normalization.
        final String normalizedDomainFqdn = domainFqdn
                .trim()
                // remove leading periods
                .replaceFirst("^(\\.)*", "")
                // remove trailing periods
                .replaceFirst("(\\.)*$", "");

        // 0x63 is application class 0x40 | constructed 0x20 | 3 (SearchRequest). 0xA0 is context
        // 0x80 | constructed 0x20 | 0, the "and" filter, and 0xA3 is context tag 3, equalityMatch.
        // ASN1OctetString stores a String as UTF-8, where chars 6 and 0 each take one byte, so
        // NtVer carries exactly 06 00 00 00.
        final ASN1Element elems[] = new ASN1Element[] {
                new ASN1Integer(messageId),

                // [APPLICATION 3] SearchRequest
                new ASN1Sequence((byte)0x63, new ASN1Element[] {
                        //baseObject
                        new ASN1OctetString(""),
                        // scope: baseObject
                        new ASN1Enumerated(0x0),
                        // derefAliases: neverDerefAliases
                        new ASN1Enumerated(0x0),
                        //size limit permits number of entries to be returned to the client.
                        new ASN1Integer(0x0),
                        //time limit is the length of time in seconds that an LDAP server
                        //should search before returning.  0 equals no local limits
                        //specified.
                        new ASN1Integer(0x0),
                        // typesOnly: return attribute values too
                        new ASN1Boolean(false),
                        //the filter that defines the conditional part of the query
                        new ASN1Sequence((byte)0xA0, new ASN1Element[]{
                                new ASN1Sequence((byte)0xA3, new ASN1Element[]{
                                        new ASN1OctetString("DnsDomain"),
                                        new ASN1OctetString(normalizedDomainFqdn)
                                }),
                                new ASN1Sequence((byte)0xA3, new ASN1Element[]{
                                        new ASN1OctetString("Host"),
                                        new ASN1OctetString(host)
                                }),
                                new ASN1Sequence((byte)0xA3, new ASN1Element[]{
                                        new ASN1OctetString("NtVer"),
                                        new ASN1OctetString(ntVer)
                                })
                        }),
                        //attributes
                        new ASN1Sequence(new ASN1Element[]{
                                new ASN1OctetString("NetLogon")
                        })
                })
        };

        // The outer message is a universal SEQUENCE, tag 0x30.
        return new ASN1Sequence(elems).encode();
    }

    /**
     * Reads the first LDAPMessage in buf as a search result entry and returns the site and domain
     * from the first value of its first attribute. Tags and the attribute name are not checked.
     * Returns null on another message id, an empty level, or an empty site or domain; malformed
     * input throws.
     */
    @VisibleForTesting
    static SiteCoordinate searchResult(final byte[] buf,
                                       final int expectedMessageId,
                                       final String domainControllerHostname) throws IOException, ASN1Exception {
        final ASN1StreamReader streamReader = new ASN1StreamReader(new ByteArrayInputStream(buf));
        final ASN1StreamReaderSequence sequenceReader = streamReader.beginSequence();
        if (sequenceReader.hasMoreElements()) {
            // A different id means the reply belongs to some other request.
            final int messageId = streamReader.readInteger();

            if(messageId != expectedMessageId) {
                return null;
            }

            if(sequenceReader.hasMoreElements()) {
                final ASN1StreamReaderSequence applicationReader = streamReader.beginSequence();

                if(applicationReader.hasMoreElements()) {
                    //distinguishedName
                    streamReader.readString();

                    final ASN1StreamReaderSequence resultReader = streamReader.beginSequence();
                    if (resultReader.hasMoreElements()) {
                        final ASN1StreamReaderSequence attributeReader = streamReader.beginSequence();

                        if (attributeReader.hasMoreElements()) {
                            // The attribute type is read only to move past it.
                            streamReader.readString();

                            final ASN1StreamReaderSet setReader = streamReader.beginSet();
                            if (setReader.hasMoreElements()) {
                                final byte[] netlogonValue = streamReader.readBytes();
                                // Each extractString returns how many bytes its name takes at pos,
                                // so pos walks the names in order. A value of 24 bytes or fewer
                                // yields only empty names and so null.
                                final StringBuilder outString = new StringBuilder();
                                // the names start after a 24-byte fixed header
                                int pos = 24;
                                // The first name only moves pos; its text is overwritten.
                                pos += extractString(netlogonValue, pos, outString);
                                outString.delete(0, outString.length());
                                pos += extractString(netlogonValue, pos, outString);
                                final String domain = outString.toString();

                                // skip the five names between the domain and the client site
                                pos += extractString(netlogonValue, pos, outString);
                                pos += extractString(netlogonValue, pos, outString);
                                pos += extractString(netlogonValue, pos, outString);
                                pos += extractString(netlogonValue, pos, outString);
                                pos += extractString(netlogonValue, pos, outString);

                                outString.delete(0, outString.length());
                                // client site
                                extractString(netlogonValue, pos, outString);
                                String clientSite = outString.toString();

                                // Discard the result if it lacks the site or the domain.
                                return (StringUtils.isEmpty(clientSite) || StringUtils.isEmpty(domain)) ? null : SiteCoordinate.of(clientSite, domain, domainControllerHostname);
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads one name at originalPosition into outString, replacing its content, and returns the
     * bytes it occupies there. Offsets count from the start of buf. Bytes 03 'a' 'b' 'c' 02 'd'
     * 'e' 00 give "abc.de" and return 8. Bytes 03 'a' 'b' 'c' C0 18 continue at offset 24 and
     * return 6.
     */
    private static int extractString(final byte[] buf, final int originalPosition, final StringBuilder outString) {
        int currentPosition = originalPosition;
        int bytesAdvanced = 0;
        boolean followedPointer = false;
        int pointersFollowed = 0;

        final StringBuilder charAccumulator = new StringBuilder();

        byte currentByte;
        while (currentPosition < buf.length && (currentByte = buf[currentPosition]) != 0) {
            if((currentByte & 0xC0 ) == 0xC0) {
                // compression pointer: the low 14 bits give the offset of the rest of the name
                if (currentPosition + 1 >= buf.length || ++pointersFollowed > buf.length) {
                    // truncated pointer or pointer chain that never ends
                    break;
                }
                // For example, C1 02 gives (0x01 << 8) | 0x02 = 258.
                currentPosition = (currentByte & 0x3F) << 8 | (buf[currentPosition + 1] & 0xFF);

                // Only the first pointer counts toward the returned size, since bytes read after
                // it lie elsewhere in buf.
                if(!followedPointer) {
                    followedPointer = true;
                    // the pointer itself takes two bytes
                    bytesAdvanced += 2;
                }
                continue;
            }

            // a label: its length byte, then that many bytes of UTF-8 text
            final int labelEnd = Math.min(currentPosition + 1 + (currentByte & 0x3F), buf.length);
            charAccumulator.append('.')
                    .append(new String(buf, currentPosition + 1, labelEnd - currentPosition - 1, StandardCharsets.UTF_8));

            if(!followedPointer) {
                bytesAdvanced += labelEnd - currentPosition;
            }
            currentPosition = labelEnd;
        }

        final String accumulatedString = charAccumulator.toString()
                .trim()
                // remove leading periods
                .replaceFirst("^(\\.)*", "")
                // remove trailing periods
                .replaceFirst("(\\.)*$", "");

        outString.delete(0, outString.length());
        outString.append(accumulatedString);

        // A name ended by its zero byte also consumes that byte, while a name ended by a pointer
        // has none. If buf ends first, 1 is still added.
        return followedPointer ? bytesAdvanced : bytesAdvanced + 1;
    }
}
