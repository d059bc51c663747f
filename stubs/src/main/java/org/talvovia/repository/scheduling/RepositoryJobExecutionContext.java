/*
 * Stand-in for the host repository's API: what a running job gets from the scheduler.
 */
package org.talvovia.repository.scheduling;

import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

public class RepositoryJobExecutionContext {

    private final Session schedulerSession;
    private final Map<String, String> attributes;

    RepositoryJobExecutionContext(final Session schedulerSession, final Map<String, String> attributes) {
        this.schedulerSession = schedulerSession;
        this.attributes = attributes;
    }

    public String getAttribute(final String name) {
        return attributes.get(name);
    }

    /**
     * A new session of the scheduler's own user; the job logs it out.
     */
    public Session createSystemSession() throws RepositoryException {
        synchronized (schedulerSession) {
            return schedulerSession.impersonate(new SimpleCredentials(schedulerSession.getUserID(), new char[0]));
        }
    }
}
