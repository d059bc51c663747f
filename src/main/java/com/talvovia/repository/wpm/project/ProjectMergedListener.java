/*
 * Watches project nodes for state changes and post-processes projects that are set to MERGED while
 * they still hold a start-running timestamp. For such a project it deletes the scheduled stop job,
 * if one exists, records a stop in the schedule history with the current time, and saves.
 * Observation is registered on the daemon session through start and removed through stop, while
 * each qualifying event is handled in a fresh session from the supplier that is logged out
 * afterwards. Events are processed one at a time, and a failure while handling one is logged
 * without affecting the rest.
 */
package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.project.ProjectState;

import java.util.Calendar;
import java.util.Optional;
import java.util.function.Supplier;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;

import org.talvovia.repository.scheduling.RepositoryScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECTS_ROOT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_NODE_STOP_CAMPAIGN;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PRIMARY_TYPE;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_START_RUNNING_AT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_STATE;

/**
 * When a project was merged while running, the scheduled stop job is deleted and the schedule history is updated.
 */
final class ProjectMergedListener implements EventListener {

    private static final Logger log = LoggerFactory.getLogger(ProjectMergedListener.class);
    /**
     * Used only to register and unregister the listener; event handling works in sessions taken
     * from sessionSupplier.
     */
    private final Session daemonModuleSession;
    private final Supplier<Session> sessionSupplier;
    private final RepositoryScheduler repositoryScheduler;

    ProjectMergedListener(final Session daemonModuleSession, final Supplier<Session> sessionSupplier, final RepositoryScheduler repositoryScheduler) {
        this.daemonModuleSession = daemonModuleSession;
        this.sessionSupplier = sessionSupplier;
        this.repositoryScheduler = repositoryScheduler;
    }

    /**
     * Registers for changed properties only, not added or removed ones, across the whole subtree
     * below the projects root. The node-type filter applies to the parent node of the changed
     * property, so only properties of project nodes are delivered. noLocal is false, so changes
     * saved through the daemon session itself are delivered too.
     */
    void start() throws RepositoryException {
        daemonModuleSession.getWorkspace().getObservationManager()
                .addEventListener(this, Event.PROPERTY_CHANGED,
                        PROJECTS_ROOT, true, null, new String[] {PROJECT_PRIMARY_TYPE}, false);
    }
    void stop() throws RepositoryException {
        daemonModuleSession.getWorkspace().getObservationManager()
                .removeEventListener(this);
    }

    @Override
    public void onEvent(final EventIterator events) {
        while (events.hasNext()) {
            handle(events.nextEvent());
        }
    }

    /**
     * The path check runs before any session is opened, so events for other properties cost no
     * session. Each state change is read again in a new session, which sees the saved state at
     * handling time rather than the value at the time of the event.
     */
    private void handle(final Event event) {
        Session session = null;
        try {
            if (isStateChangeEvent(event)) {
                session = sessionSupplier.get();
                final Property projectStateProperty = session.getProperty(event.getPath());
                final Node projectNode  = projectStateProperty.getParent();

                // stopped() removes the start-running-at property, so once a project has been
                // processed, wasRunning becomes false and a later MERGED event for it does
                // nothing.
                if (isInMergedState(projectStateProperty) && wasRunning(projectNode)) {
                    final String projectId = projectNode.getName();
                    log.debug("Project '{}' was merged while running which requires some post-processing.", projectId);

                    if (projectNode.hasNode(PROJECT_NODE_STOP_CAMPAIGN)) {
                        log.debug("Project '{}' was scheduled to stop. Deleting the scheduled stopRunning job", projectId);
                        final Node stopRunningJobNode = projectNode.getNode(PROJECT_NODE_STOP_CAMPAIGN);
                        // The job is addressed by the identifier of the stop-campaign child node.
                        repositoryScheduler.deleteJob(stopRunningJobNode.getIdentifier());
                    }

                    log.debug("Project '{}' was running during merge. Writing an entry to the schedule history.", projectId);
                    // Uses the current time as the stop and moves the start timestamp into the
                    // started history, keeping both history lists the same length.
                    ProjectScheduleJcrUtils.stopped(Calendar.getInstance(), projectNode);

                    session.save();
                }
            }
        } catch (ItemNotFoundException e) {
            log.warn("Property or it's parent missing while processing event {}", event);
        } catch (RepositoryException e) {
            log.error("Error while processing event {}", event, e);
        } finally {
            // The session is logged out in every case; it stays null and nothing is logged out
            // when the event was not a state change.
            Optional.ofNullable(session).ifPresent(Session::logout);
        }
    }

    private boolean isStateChangeEvent(final Event event) throws RepositoryException {
        // A suffix test on the full event path, not an equality check on the property name.
        return event.getPath().endsWith(PROJECT_PROPERTY_STATE);
    }

    private boolean isInMergedState(final Property projectStateProperty) throws RepositoryException {
        // Compares the stored string with the constant name, matching how ProjectJcrUtils.setState
        // writes it.
        return projectStateProperty.getString().equals(ProjectState.MERGED.name());
    }

    /**
     * A project counts as running while it holds the single start-running-at property.
     */
    private boolean wasRunning(final Node projectNode) throws RepositoryException {
        return projectNode.hasProperty(PROJECT_PROPERTY_START_RUNNING_AT);
    }
}
