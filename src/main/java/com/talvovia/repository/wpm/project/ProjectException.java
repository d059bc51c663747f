/*
 * Unchecked exception that carries the affected project's id and an ErrorCode, so callers can
 * branch on the code instead of parsing the message.
 */
package com.talvovia.repository.wpm.project;

public class ProjectException extends RuntimeException {

    private final String projectId;

    private final ErrorCode errorCode;

    public ProjectException(final String projectId, final ErrorCode errorCode, final String msg) {
        super(msg);
        this.projectId = projectId;
        this.errorCode = errorCode;
    }

    public String getProjectId() {
        return projectId;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
