/*
 * Stand-in for the host repository's API: waiting for a lock.
 */
package org.talvovia.cms7.services.lock;

import java.util.concurrent.TimeoutException;

public final class LockManagerUtils {

    private LockManagerUtils() {}

    /**
     * Tries the lock every waitInterval milliseconds and gives up after maxWait milliseconds.
     */
    public static LockResource waitForLock(final LockManager lockManager, final String key,
                                           final long waitInterval, final long maxWait)
            throws TimeoutException, InterruptedException {
        final long giveUpAt = System.currentTimeMillis() + maxWait;
        LockResource lock = lockManager.tryLock(key);
        while (lock == null) {
            if (System.currentTimeMillis() >= giveUpAt) {
                throw new TimeoutException("Lock '" + key + "' not obtained within " + maxWait + " ms");
            }
            Thread.sleep(waitInterval);
            lock = lockManager.tryLock(key);
        }
        return lock;
    }
}
