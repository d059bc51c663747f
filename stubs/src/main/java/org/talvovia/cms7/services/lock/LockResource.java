/*
 * Stand-in for the host repository's API: a held lock, released on close.
 */
package org.talvovia.cms7.services.lock;

public interface LockResource extends AutoCloseable {

    @Override
    void close();
}
