/*
 * Stand-in for the host repository's API: gives a handle its "editing" document workflow, which
 * marks a branch of the document published or unpublished on the document's variant.
 */
package org.hippoecm.repository.util;

import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.hippoecm.repository.api.WorkflowException;
import org.talvovia.repository.documentworkflow.DocumentWorkflow;

public final class WorkflowUtils {

    private WorkflowUtils() {}

    public static <T> Optional<T> getWorkflow(final Node handle, final String category, final Class<T> type) {
        final DocumentWorkflow workflow = new HandleWorkflow(handle);
        // The stub builds its own branch workflow on any node and gives it only for the "editing"
        // category, unlike the host, which asks its workflow manager for the node's configured
        // workflow.
        return "editing".equals(category) && type.isInstance(workflow) ? Optional.of(type.cast(workflow)) : Optional.empty();
    }

    private static final class HandleWorkflow implements DocumentWorkflow {

        private final Node handle;

        private HandleWorkflow(final Node handle) {
            this.handle = handle;
        }

        @Override
        public void publishBranch(final String branchId) throws WorkflowException {
            setBranchState(branchId, "published");
        }

        @Override
        public void depublishBranch(final String branchId) throws WorkflowException {
            setBranchState(branchId, "unpublished");
        }

        /**
         * The document must carry the branch in hippo:branches; its variant is the handle's
         * child of the same name.
         */
        private void setBranchState(final String branchId, final String state) throws WorkflowException {
            try {
                if (!hasBranch(branchId)) {
                    throw new WorkflowException("Document " + handle.getPath() + " has no branch " + branchId);
                }
                final Node variant = handle.getNode(handle.getName());
                variant.setProperty("hippo:branchId", branchId);
                variant.setProperty("hippo:state", state);
                // Saving the handle's session also persists any other changes pending in it.
                handle.getSession().save();
            } catch (RepositoryException e) {
                throw new WorkflowException(e.toString());
            }
        }

        private boolean hasBranch(final String branchId) throws RepositoryException {
            if (handle.hasProperty("hippo:branches")) {
                for (final Value branch : handle.getProperty("hippo:branches").getValues()) {
                    if (branch.getString().equals(branchId)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
