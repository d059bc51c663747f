/*
 * Tests DocumentWorkflowService on a handle with one variant. publish marks the variant with the
 * project's branch id and the state published, and depublish sets that same variant to
 * unpublished. An unknown identifier, a non-handle identifier or a branch the handle does not list
 * makes the call fail with WpmWorkflowException, the unchecked wrapper.
 */
package com.talvovia.repository.wpm.project.documentworkflow;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.repository.wpm.project.HostTestSupport;

import java.util.UUID;

import javax.jcr.Node;

import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.HippoServiceRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DocumentWorkflowServiceTest extends HostTestSupport {

    @Test
    void publishesAndDepublishesTheProjectBranchOfTheDocument() throws Exception {
        final Node handle = addDocument("banner", "p1");
        final DocumentWorkflowService service = HippoServiceRegistry.getService(DocumentWorkflowService.class);

        // The session is passed in, and the effect shows on the variant node read through the same
        // session.
        service.publish(handle.getIdentifier(), "p1", session);
        final Node variant = handle.getNode("banner");
        assertEquals("p1", variant.getProperty("hippo:branchId").getString());
        assertEquals("published", variant.getProperty("hippo:state").getString());

        // The same variant node object now reads unpublished, so depublish changed it in place.
        service.depublish(handle.getIdentifier(), "p1", session);
        assertEquals("unpublished", variant.getProperty("hippo:state").getString());
    }

    @Test
    void unknownHandleOrFailingWorkflowGivesWpmWorkflowException() throws Exception {
        final Node handle = addDocument("banner", "p1");
        final DocumentWorkflowService service = HippoServiceRegistry.getService(DocumentWorkflowService.class);

        // The three failure cases are a random identifier matching no node, the variant's
        // identifier instead of the handle's, and branch p2, which the handle does not list.
        assertThrows(WpmWorkflowException.class, () -> service.publish(UUID.randomUUID().toString(), "p1", session));
        assertThrows(WpmWorkflowException.class, () -> service.publish(handle.getNode("banner").getIdentifier(), "p1", session));
        assertThrows(WpmWorkflowException.class, () -> service.depublish(handle.getIdentifier(), "p2", session));
    }
}
