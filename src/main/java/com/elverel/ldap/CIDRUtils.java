/*
 * Computes the network address of a CIDR range by zeroing every address bit past the prefix, then
 * formats it with Guava's InetAddresses, which writes IPv6 in compressed form.
 */
package com.elverel.ldap;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An address range written as "address/prefix", IPv4 or IPv6. A scope such as "%eth0" on a
 * link-local address is dropped.
 */
public class CIDRUtils
{
    private final InetAddress m_networkAddress;

    public CIDRUtils(String cidr) throws UnknownHostException
    {
        int slash = cidr.indexOf('/');
        String address = cidr.substring(0, slash);
        int scope = address.indexOf('%');
        if (scope >= 0)
        {
            address = address.substring(0, scope);
        }
        int prefixLength = Integer.parseInt(cidr.substring(slash + 1));

        byte[] bytes = InetAddress.getByName(address).getAddress();
        for (int i = 0; i < bytes.length; i++)
        {
            // The number of bits of this byte that fall inside the prefix, clamped to 0..8.
            int bitsKept = Math.max(0, Math.min(8, prefixLength - 8 * i));
            bytes[i] &= (byte) (0xFF << (8 - bitsKept));
        }
        m_networkAddress = InetAddress.getByAddress(bytes);
    }

    public String getNetworkAddress()
    {
        return InetAddresses.toAddrString(m_networkAddress);
    }
}
