/*
 * Stand-in for the host repository's API: a workflow action that could not be done.
 */
package org.hippoecm.repository.api;

public class WorkflowException extends Exception {

    public WorkflowException(final String message) {
        super(message);
    }
}
