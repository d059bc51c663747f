/*
 * Stand-in for the host repository's API: the workflow on a document handle, here its branch
 * publication only.
 */
package org.talvovia.repository.documentworkflow;

import org.hippoecm.repository.api.WorkflowException;

public interface DocumentWorkflow {

    void publishBranch(String branchId) throws WorkflowException;

    void depublishBranch(String branchId) throws WorkflowException;
}
