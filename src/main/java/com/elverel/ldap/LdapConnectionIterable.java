package com.elverel.ldap;

import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.domain.ldap.LdapSearchException;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * An iterator over a list of LDAP servers to try to connect to. The
 * implementation uses a priority queue to sort by the common priority
 * within a result list from DNS SRV lookup. The implementation uses a 
 * set to randomly pick an entry within a common priority level based
 * on the weighting of the domain controller in the DNS SRV lookup.
 */
public class LdapConnectionIterable implements Iterable<LdapConnection> {
  private Attribute m_servers;
  /**
   * Shared by every iterator and bin, so all weighted picks draw from one random sequence.
   */
  private static Random s_random = new Random();

  /**
   * The attribute holds the raw SRV record strings, one per value, each parsed when an iterator is
   * created.
   */
  protected LdapConnectionIterable(Attribute servers) {
    m_servers = servers;
  }

  /**
   * Each call parses the records again, so a malformed record fails here and not when this object
   * is built.
   */
  public Iterator<LdapConnection> iterator() {
    return new LdapConnectionIterator(m_servers);
  }

  /**
   * Counts the SRV values in the attribute, not the connections a parse would yield.
   */
  public int size(){
    return m_servers.size();
  }

  protected class LdapConnectionIterator implements Iterator<LdapConnection> {
    private PriorityQueue<LDAPConnectionBin> m_serverList;
    private LDAPConnectionBin m_current;

    /**
     * Groups the records into one bin per priority, then orders the bins so the lowest priority
     * value is served first.
     */
    public LdapConnectionIterator(Attribute servers) {
      m_serverList = new PriorityQueue<LDAPConnectionBin>(new LDAPBinComparator());
      m_current = null;
      try {
        NamingEnumeration<?> iter = servers.getAll();
        Map<Long, LDAPConnectionBin> serverMap = new HashMap<Long, LDAPConnectionBin>();
        while (iter.hasMore()) {
          // Format is as follows (separated by spaces):
          // Priority
          // Weight
          // Port #
          // Domain (might end in a "." so we strip)
          String[] srvAttr = ((String) iter.next()).trim().split("\\s+");
          // A record with more or fewer than four fields fails the whole lookup rather than being
          // skipped.
          if (srvAttr.length != 4) {
            throw new LdapSearchException(LdapErrorCode.LDAP_OPERATIONS_ERROR, "DNS SRV lookup failed." +
              "Unsupported response, not enough parameters to find domain controller");
          }
          String serverName = srvAttr[3];
          long priority;
          long weight;
          long port;

          // A non-numeric priority, weight or port also fails the whole lookup.
          try {
            priority = Long.parseLong(srvAttr[0]);
            weight = Long.parseLong(srvAttr[1]);
            port = Long.parseLong(srvAttr[2]);
          } catch (NumberFormatException e) {
            throw new LdapSearchException(LdapErrorCode.LDAP_OPERATIONS_ERROR, "Failed to parse values for DNS SRV lookup response", e);
          }

          // If we kept our "." we have to strip this off for our connection
          if (serverName.endsWith(".")) {
            serverName = serverName.substring(0, serverName.length() - 1);
          }

          LdapConnection connection = new LdapConnection(priority, weight, port, serverName);
          
          // Memoize our bin objects so we only have one per priority.
          if(!serverMap.containsKey(connection.getPriority())) {
            serverMap.put(connection.getPriority(), new LDAPConnectionBin(connection.getPriority()));
          }
          serverMap.get(priority).addConnection(connection);
        }

        // Add all our bins to our priority queue for the initial sort
        for (LDAPConnectionBin bin : serverMap.values()){
          m_serverList.add(bin);
        }
        // Dequeue our first item if we found anything
        if (!m_serverList.isEmpty()){
          m_current = m_serverList.remove();
        }
      } catch (NamingException exc) {
        throw LdapUtils.newLDAPConnectException(exc);
      }
    }

    /**
     * hasNext returns true iff we have a discrete bin with items left
     * in it from DNS SRV lookups.
     */
    public boolean hasNext() {
      // Bins are only created when a connection is added, and an emptied bin is replaced at once,
      // so a non-null bin always has an entry.
      return m_current != null;
    }

    /**
     * Returns the next item to connect to based on priority and weight
     * from the DNS SRV lookup.
     */
    public LdapConnection next() {
      // Call only after hasNext returned true; once every bin is drained m_current is null.
      if (!m_current.hasConnection()){
        throw new IllegalStateException("No more connection entries are available to return");
      }

      LdapConnection connectionToReturn = m_current.removeConnection();

      // If we run out of connections in the current bin, pick from the next bin
      if(!m_current.hasConnection()){
        if (!m_serverList.isEmpty()){
          m_current = m_serverList.remove();
        } else {
          m_current = null;
        }
      }

      return connectionToReturn;
    }
  }

  /**
   * Holds a set of LDAP connections for a particular priority level
   * and provides an interface to pick at random the next item to
   * connect to within a priority from DNS SRV lookup.
   */
  private class LDAPConnectionBin {

    /**
     * Every connection in the bin has this priority; the comparator orders bins by it.
     */
    private long m_commonPriority;
    private Set<LdapConnection> m_connectionSet;

    public LDAPConnectionBin(Long priority) {
      m_commonPriority = priority;
      m_connectionSet = new HashSet<LdapConnection>();
    }

    public void addConnection(LdapConnection connection){
      m_connectionSet.add(connection);
    }

    /**
     * Returns the common priority of the LDAPConnectionBin
     * @return the common priority of this bin
     */
    public Long getCommonPriority(){
      return m_commonPriority;
    }

    public boolean hasConnection(){
      return !m_connectionSet.isEmpty();
    }
    /**
     * Remove a connection from the bin based on weighting and
     * priority within this bin.
     */
    public LdapConnection removeConnection(){
      // Each pick recomputes the running sums over the connections still in the set, so removed
      // entries no longer take part.
      if (!hasConnection()){
        throw new IllegalStateException("No more connections exist in this bin");
      }

      // Creates a binning system so that we can sort by the sum
      // of the bins before it
      NavigableMap<Long, LdapConnection> connectionMap = new TreeMap<Long, LdapConnection>();
      long sumWeight = buildMap(connectionMap);

      // Pick a random point within the total weight, truncated to a long
      Long binNum = new BigDecimal(s_random.nextDouble()).multiply(new BigDecimal(sumWeight)).longValue();

      // Find the connection that matches our selected bin number
      Map.Entry<Long, LdapConnection> connectionEntry = connectionMap.floorEntry(binNum);
      LdapConnection connection = connectionEntry.getValue();

      // Remove the entry we selected
      m_connectionSet.remove(connection);

      return connection;
    }

    /**
     * Maps the running sum of the weights before each connection to it and
     * returns the total weight.
     */
    private long buildMap(NavigableMap<Long, LdapConnection> connectionMap){
      long sumWeight = 0;
      // Go through all connections in this bin and build a sum of the 
      // weights in sequence.
      for (LdapConnection connection : m_connectionSet){
        // Each connection is keyed by the total weight before itself, so it covers as many
        // draws, from its own key up to the next, as its weight.
        connectionMap.put(sumWeight, connection);
        sumWeight += connection.getWeight();
      }
      
      return sumWeight;
    }

  }

  /**
   * Comparator that allows for comparing two LDAPConnectionBin objects
   * to know which has taken priority over one another.
   */
  private class LDAPBinComparator implements Comparator<LDAPConnectionBin> {
    public int compare(LDAPConnectionBin bin1, LDAPConnectionBin bin2) {
      // Ascending order, so the queue hands out the smallest priority value first, as SRV lookup
      // prefers lower values.
      return bin1.getCommonPriority().compareTo(bin2.getCommonPriority());
    }
  }
}
