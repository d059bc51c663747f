package com.talvovia.cms7.services.wpm.project;

import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletRequest;

/**
 * Serves the projects, master included, keyed by project id.
 */
public interface ProjectService {

    Map<String, Project> getProjects();

    /**
     * The same model for every call within the request.
     */
    Map<String, Project> getProjects(ServletRequest request);

    Optional<Project> getProject(String projectId);

    Optional<Project> getProject(String projectId, ServletRequest request);
}
