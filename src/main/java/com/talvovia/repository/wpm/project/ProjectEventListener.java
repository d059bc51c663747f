/*
 * Turns repository changes under the projects root into calls to invalidate on the given
 * Invalidatable. start registers this listener with the system session's observation manager and
 * stop removes it; no events arrive before start or after stop.
 */
package com.talvovia.repository.wpm.project;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECTS_PRIMARY_TYPE;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECTS_ROOT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PRIMARY_TYPE;

/**
 * The {@code ProjectEventListener} listens to JCR events happening
 * on project nodes and invalidates the given {@link Invalidatable} on any of them.
 */
class ProjectEventListener implements EventListener {

    /**
     * Bit mask of every node and property change kind; events outside it are never delivered.
     */
    private static final int EVENT_TYPES = Event.NODE_ADDED
            | Event.NODE_REMOVED
            | Event.NODE_MOVED
            | Event.PROPERTY_ADDED
            | Event.PROPERTY_CHANGED
            | Event.PROPERTY_REMOVED;

    private final Session systemSession;
    private final Invalidatable invalidatable;

    ProjectEventListener(final Session systemSession, final Invalidatable invalidatable) {
        this.systemSession = systemSession;
        this.invalidatable = invalidatable;
    }

    void start() throws RepositoryException {
        final String[] nodeTypes = {PROJECTS_PRIMARY_TYPE, PROJECT_PRIMARY_TYPE};
        // Observes the projects root and its whole subtree, for any node identifier. Per JCR, the
        // type filter matches the parent of the changed item. noLocal is false, so changes saved
        // through this same session are delivered too.
        systemSession
                .getWorkspace()
                .getObservationManager()
                .addEventListener(this,
                        EVENT_TYPES,
                        PROJECTS_ROOT,
                        true,
                        null,
                        nodeTypes,
                        false);
    }

    void stop() throws RepositoryException {
        systemSession
                .getWorkspace()
                .getObservationManager()
                .removeEventListener(this);
    }

    @Override
    public void onEvent(final EventIterator events) {
        // The batch is not inspected, so any number of changes leads to one invalidation.
        invalidatable.invalidate();
    }

}
