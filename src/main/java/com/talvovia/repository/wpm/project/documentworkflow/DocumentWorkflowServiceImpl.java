/*
 * Runs branch publication and de-publication for a document. It finds the document's handle by id,
 * fetches the handle's editing workflow as a DocumentWorkflow and calls the branch method with the
 * project id. publish and depublish differ only in the lambda they pass to the shared execute
 * helper. That helper turns each lookup failure or workflow failure into a WpmWorkflowException.
 */
package com.talvovia.repository.wpm.project.documentworkflow;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;

import javax.jcr.Node;
import javax.jcr.Session;

import org.hippoecm.repository.api.WorkflowException;
import org.hippoecm.repository.util.DocumentUtils;
import org.hippoecm.repository.util.WorkflowUtils;
import org.talvovia.repository.documentworkflow.DocumentWorkflow;

/**
 * Implementation delegates publication and de-publication to the branch variants
 * available in {@link org.talvovia.repository.documentworkflow.DocumentWorkflow}.
 */
public class DocumentWorkflowServiceImpl implements DocumentWorkflowService {

    /**
     *
     * {@inheritDoc}
     *
     * Delegates to {@link org.talvovia.repository.documentworkflow.DocumentWorkflow#publishBranch(String)}.
     *
     */
    @Override
    public void publish(final String handleId,
                        final String projectId,
                        final Session session) {
        // The lambda captures the project id, and execute supplies the workflow it runs on.
        execute(w -> w.publishBranch(projectId), handleId, session);
    }

    /**
     *
     * {@inheritDoc}
     *
     * Delegates to {@link org.talvovia.repository.documentworkflow.DocumentWorkflow#depublishBranch(String)}
     *
     */
    @Override
    public void depublish(final String handleId,
                          final String projectId,
                          final Session session) {
        execute(w -> w.depublishBranch(projectId), handleId, session);
    }

    /**
     * Resolves the handle first and then its workflow, since the workflow is looked up on the
     * handle node; if either is missing, the call ends before the action runs.
     */
    private void execute(final WorkflowConsumer consumer,
                         final String handleId,
                         final Session session) {
        try {
            final Node handle = DocumentUtils.getHandle(handleId, session)
                    .orElseThrow(() -> new WpmIllegalStateException(
                            String.format("Document with id %s not found", handleId))
                    );
            // If no workflow comes back for the editing category, the error names the document by
            // its display name rather than its id.
            final DocumentWorkflow workflow = WorkflowUtils.getWorkflow(handle, "editing", DocumentWorkflow.class)
                    .orElseThrow(() -> new WpmIllegalStateException(
                            String.format("no workflow for document %s", DocumentUtils.getDisplayName(handle).orElse("")))
                    );
            consumer.accept(workflow);
        } catch (WpmIllegalStateException | WorkflowException e) {
            // Both the not-found errors and the workflow's checked WorkflowException leave as the
            // unchecked WpmWorkflowException, so neither publish nor depublish declares a checked
            // exception.
            throw new WpmWorkflowException(e);
        }
    }

    /**
     * A dedicated interface, because the standard Consumer cannot throw the checked
     * WorkflowException that the branch lambdas may raise.
     */
    private interface WorkflowConsumer {
        void accept(final DocumentWorkflow w) throws WorkflowException;
    }

}
