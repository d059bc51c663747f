/*
 * Serves projects by id from an unmodifiable map cached in a volatile field and built from the
 * project nodes under the projects root through the system session. The map always holds the
 * master system project first. A read returns the cached map without locking when it is set, and
 * otherwise rebuilds it under the object's lock. invalidate clears the field so the next read
 * reloads. The request variant also stores the map as a request attribute, so every lookup within
 * one request sees the same snapshot even if the cache is invalidated meanwhile.
 */
package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectService;
import com.talvovia.cms7.services.wpm.project.model.SystemProjects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletRequest;

import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECTS_ROOT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PRIMARY_TYPE;

class ProjectServiceImpl implements ProjectService, Invalidatable {

    private static final Logger log = LoggerFactory.getLogger(ProjectServiceImpl.class);

    /**
     * The servlet request attribute name used for storing the Projects model, shared across the current request
     */
    static final String REQUEST_ATTR_NAME = ProjectServiceImpl.class.getName() + ".project-service-impl";

    private Session systemSession;

    /**
     * Null means not loaded yet or invalidated since the last load.
     */
    volatile Map<String, Project> projects = null;

    ProjectServiceImpl(final Session systemSession) {
        this.systemSession = systemSession;
    }

    @Override
    public Map<String, Project> getProjects() {
        // Reads the volatile field once into a local so a concurrent invalidate between the check
        // and the return cannot make this return null.
        Map<String, Project> model = projects;
        if (model != null) {
            return model;
        }
        synchronized (this) {
            return loadModel();
        }
    }

    @Override
    public Map<String, Project> getProjects(ServletRequest request) {
        // Only this class sets the attribute, so the unchecked cast holds; a snapshot found here
        // wins over a newer cached map.
        Map<String, Project> model = (Map<String, Project>) request.getAttribute(REQUEST_ATTR_NAME);
        if (model != null) {
            return model;
        }
        model = projects;
        if (model != null) {
            request.setAttribute(REQUEST_ATTR_NAME, model);
            return model;
        }
        synchronized (this) {
            model = loadModel();
            request.setAttribute(REQUEST_ATTR_NAME, model);
            return model;
        }
    }

    @Override
    public Optional<Project> getProject(final String projectId) {
        return Optional.ofNullable(getProjects().get(projectId));
    }

    @Override
    public Optional<Project> getProject(final String projectId, final ServletRequest request) {
        return Optional.ofNullable(getProjects(request).get(projectId));
    }

    /**
     * Synchronised on the same lock as the reload, so clearing waits for a running load to finish
     * and then drops the map it just stored.
     */
    @Override
    synchronized public void invalidate() {
        projects = null;
    }

    /**
     * refresh(false) drops any pending changes in the system session and lets it see the latest
     * saved state before reading. Children that are not of the project type are skipped with a
     * warning. A project that fails to load is logged and left out, so one bad node does not hide
     * the others.
     */
    private Map<String, Project> loadModel() {
        Map<String, Project> model = new HashMap<>();
        model.put(SystemProjects.getMaster().getId(), SystemProjects.getMaster());
        try {
            systemSession.refresh(false);
            for (final Node projectNode : new NodeIterable(systemSession.getNode(PROJECTS_ROOT).getNodes())) {
                if (!projectNode.isNodeType(PROJECT_PRIMARY_TYPE)) {
                    log.warn("Unexpected node type '{}' found for '{}'. Skip that node.", projectNode.getPrimaryNodeType().getName(), projectNode.getPath());
                    continue;
                }

                try {
                    final Project project = ProjectJcrUtils.loadProject(projectNode);
                    model.put(project.getId(), project);
                } catch (Exception e) {
                    // With debug logging on, the full stack trace is logged; otherwise only the
                    // exception message.
                    if (log.isDebugEnabled()) {
                        log.error("Could not load project '" + projectNode.getPath() + "'", e);
                    } else {
                        log.error("Could not load project '" + projectNode.getPath() + "' : " + e.getMessage());
                    }
                }
            }
            // The map is cached only after every child has been visited.
            projects = Collections.unmodifiableMap(model);
            return projects;
        } catch (RepositoryException e) {
            // If the projects root cannot be read, the model holds master plus whatever loaded
            // before the failure; it is not cached, so the next read loads again.
            log.error("Exception occurred while loading projects.", e);
        }
        return Collections.unmodifiableMap(model);
    }

}
