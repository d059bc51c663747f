package com.talvovia.repository.wpm.project;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpersonatingSessionSupplier {

    private static final Logger log = LoggerFactory.getLogger(ImpersonatingSessionSupplier.class);

    private final SimpleCredentials credentials;
    private final Session sharedSystemSession;

    /**
     * Private, so instances come only from createSupplier.
     */
    private ImpersonatingSessionSupplier(final SimpleCredentials credentials, final Session sharedSystemSession) {
        this.credentials = credentials;
        this.sharedSystemSession = sharedSystemSession;
    }

    public static ImpersonatingSessionSupplier createSupplier(final String user, final Session sharedSystemSession) {
        // Empty password. JCR impersonation is granted by the system session's rights, not by this
        // secret.
        final SimpleCredentials credentials = new SimpleCredentials(user, new char[] {});
        return new ImpersonatingSessionSupplier(credentials, sharedSystemSession);
    }

    /**
     * Each time this method is called, a new JCR session impersonating the user is created
     * from the shared system session.
     */
    public Session createImpersonatedSession() {
        // the system session is shared: access to it is synchronized
        synchronized (this.sharedSystemSession) {
            // The lock is the session object itself, so any other code that synchronizes on it is
            // serialized with this call.
            try {
                // Every call returns a new session, and the caller is responsible for logging it
                // out.
                return this.sharedSystemSession.impersonate(this.credentials);
            } catch (final RepositoryException e) {
                // Logs the user id, then rethrows unchecked with the RepositoryException as the
                // cause.
                log.warn("Could not impersonate as " + this.credentials.getUserID());
                throw new IllegalStateException(e);
            }
        }
    }

}
