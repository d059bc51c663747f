package com.talvovia.repository.wpm.project.documentworkflow;

import javax.jcr.Session;

/**
 * Service which proxies document workflow actions on the branch of a document
 * that belongs to a project.
 */
public interface DocumentWorkflowService {

    /**
     * Publish the branch of a document
     *
     * @param handleId id of the document handle
     * @param projectId id of the project to which the branch belongs
     * @param session JCR session to use for the operation
     */
    void publish(String handleId, String projectId, Session session);

    /**
     * De-publish the branch of a document
     *
     * @param handleId id of the document handle
     * @param projectId id of the project to which the branch belongs
     * @param session JCR session to use for the operation
     */
    void depublish(String handleId, String projectId, Session session);
}
