/*
 * Stand-in for the host repository's API: a module that the host starts with its own session.
 */
package org.talvovia.repository.modules;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public interface DaemonModule {

    void initialize(Session session) throws RepositoryException;

    void shutdown();
}
