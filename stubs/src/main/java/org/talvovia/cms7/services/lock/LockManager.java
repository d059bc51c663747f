/*
 * Stand-in for the host repository's API: the lock manager, one lock per key within this JVM.
 */
package org.talvovia.cms7.services.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LockManager {

    private final Map<String, Object> holders = new ConcurrentHashMap<>();

    /**
     * The lock on the key, or null while it is held.
     */
    public LockResource tryLock(final String key) {
        final Object holder = new Object();
        if (holders.putIfAbsent(key, holder) != null) {
            return null;
        }
        return () -> holders.remove(key, holder);
    }
}
