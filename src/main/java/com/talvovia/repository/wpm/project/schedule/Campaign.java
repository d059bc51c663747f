/*
 * Immutable value that carries a project together with the id of the scheduling user and the
 * scheduler job id, so the campaign start and stop actions receive them as one argument.
 */
package com.talvovia.repository.wpm.project.schedule;

import com.talvovia.cms7.services.wpm.project.Project;

/**
 * Convenience POJO to  group related parameters
 */
final class Campaign {

    private final Project project;
    private final String userId;
    private final String jobId;

    Campaign(final Project project, final String userId, final String jobId) {
        this.project = project;
        this.userId = userId;
        this.jobId = jobId;
    }

    public Project getProject() {
        return project;
    }

    public String getUserId() {
        return userId;
    }

    public String getJobId() {
        return jobId;
    }

}
