/*
 * Describes a scheduled campaign action whose job class is ScheduleCampaignJob. It stores the
 * subject id, method name, user id, project id and, once its node exists, the job id that the job
 * reads back.
 */
package com.talvovia.repository.wpm.project.schedule;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.repository.scheduling.RepositoryJobInfo;

public class CampaignRepositoryJobInfo extends RepositoryJobInfo {

    public static final String PROJECT_ID = "projectId";
    public static final String USER_ID = "userId";
    public static final String JOB_ID = "jobId";

    public CampaignRepositoryJobInfo(final String projectIdentifier, final String projectId, final String actionName, final String userId) {
        super(actionName, ScheduleCampaignJob.class);
        setAttribute("hipposched:subjectId", projectIdentifier);
        setAttribute("hipposched:methodName", actionName);
        setAttribute(USER_ID, userId);
        setAttribute(PROJECT_ID, projectId);
    }

    /**
     * Adds the job node under the project node, named after the action, and stores that node's
     * identifier as the job id. This is the only place the job id is set.
     */
    public Node createNode(final Session session) throws RepositoryException {
        final Node projectNode = session.getNodeByIdentifier(getProjectIdentifier());
        final Node jobNode = projectNode.addNode(this.getName(), "hipposched:repositoryjob");
        setAttribute(JOB_ID, jobNode.getIdentifier());
        return jobNode;
    }

    private String getProjectIdentifier() {
        return getAttribute("hipposched:subjectId");
    }
}
