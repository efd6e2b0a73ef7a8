/*
 * Picks one reachable domain controller by probing the server name of every connection in parallel
 * with an InetAddress reachability check. The first host that answers true is stored through a
 * compare-and-set on a shared reference, and that store releases a latch the calling thread waits
 * on. After at most ten seconds the caller force-stops the pool. It returns a one-element list
 * with the winning host, or an empty list when no probe succeeded in time.
 */
package com.elverel.ldap;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDirectoryIsReachableHostnameRankingStrategy implements IActiveDirectoryHostnameRankingStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveDirectoryIsReachableHostnameRankingStrategy.class);
    /**
     * Each probe may take up to 5 seconds, and the caller waits at most 10 seconds; a probe still
     * queued or running when that wait ends is interrupted by shutdownNow.
     */
    private static final int IS_REACHABLE_DEFAULT_TIMEOUT_MILLIS = (int) Duration.ofSeconds(5).toMillis();
    private static final long LATCH_AWAIT_TIMEOUT_SECONDS = Duration.ofSeconds(10).getSeconds();

    /**
     * Overridable so a subclass can replace the network check, for example to return fixed
     * answers.
     */
    @VisibleForTesting
    protected boolean isReachable(String hostname, int timeoutMillis) throws IOException {
        return InetAddress.getByName(hostname)
                .isReachable(timeoutMillis);
    }

    @Override
    public List<String> rankHostnames(LdapConnectionIterable connectionList) {
        // This early return also keeps the pool size below at least 1, since newFixedThreadPool
        // throws on a size of 0.
        if(connectionList.size() <= 0) {
            return ImmutableList.of();
        }

        AtomicReference<String> serverName = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        // At most 30 threads run at once; with 50 connections, 20 probes wait in the queue until a
        // thread frees up.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(connectionList.size(), 30));
        for (LdapConnection connection: connectionList) {
            final String host = connection.getServerName();
            executor.execute(()-> {
                try {
                    // Tasks that start after a winner is set skip their probe; because this read
                    // and the later compareAndSet are separate steps, compareAndSet alone decides
                    // the single winner.
                    if (Strings.isNullOrEmpty(serverName.get())) {
                        LOGGER.debug(String.format("Checking the host - %s to see if it is reachable", host));
                        boolean status = isReachable(host, IS_REACHABLE_DEFAULT_TIMEOUT_MILLIS);
                        if (status && serverName.compareAndSet(null, host)) {
                            latch.countDown();
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn(String.format("Cannot establish connection with %s", host), e);
                }
            });
        }

        try {
            // Here we are giving more leeway for the reachable function to determine if the domain
            //controllers are reachable. We will wait for the timeout we set or till the count down
            latch.await(LATCH_AWAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.warn("Thread was interrupted while waiting for ldap polling to complete. " +
                    "A server hostname may not have been received", e);
        }

        //Forcefully shuts down the service, interrupting any reachability checks still running
        executor.shutdownNow();

        // Still null when no probe returned true before the wait ended or was interrupted.
        if (serverName.get() == null) {
            LOGGER.warn("All domain controller requests timed out. No Domain controller was found");
            return ImmutableList.of();
        }

        return ImmutableList.of(serverName.get());
    }
}
