/*
 * Stand-in for the host repository's API: names a document workflow action.
 */
package org.hippoecm.repository.api;

public final class DocumentWorkflowAction {

    private final String action;

    private DocumentWorkflowAction(final String action) {
        this.action = action;
    }

    public static DocumentWorkflowAction publish() {
        return new DocumentWorkflowAction("publish");
    }

    public static DocumentWorkflowAction depublish() {
        return new DocumentWorkflowAction("depublish");
    }

    public String getAction() {
        return action;
    }
}
