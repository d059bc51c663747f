/*
 * Tests ProjectJcrUtils against a live host session. It checks that written project properties
 * load back through loadProject. It checks that a stale lastModifiedAt is refused with
 * PROJECT_CHANGED. It checks that an external id and the delegated mixin are added and removed
 * together. Last, it checks which nodes getDocuments and getNodes return. Every change is saved
 * before it is read back, because loadProject and the queries read the stored state.
 */
package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectJcrUtilsTest extends HostTestSupport {

    @Test
    void writtenPropertiesReadBackThroughLoadProject() throws Exception {
        // The project node starts APPROVED, so reading RUNNING later proves that setProperties
        // overwrote the state.
        final Node projectNode = addProject("p1", "APPROVED");
        final Project project = new Project();
        project.setId("p1");
        project.setName("Spring sale");
        project.setDescription("All spring items");
        project.setState(ProjectState.RUNNING);
        project.setExternalId("ext-1");
        project.setJsonReintegrationResult("{\"merged\":1}");
        project.setJsonUpdateResult("{\"updated\":2}");

        // setDescriptiveProperties writes name and description. setProperties writes state,
        // external id and the two JSON results. setModified then records "reviewer" as last
        // modifier.
        ProjectJcrUtils.setDescriptiveProperties(project, projectNode);
        ProjectJcrUtils.setProperties(project, projectNode);
        ProjectJcrUtils.setModified("reviewer", projectNode);
        session.save();

        final Project loaded = ProjectJcrUtils.loadProject(projectNode);
        assertEquals("Spring sale", loaded.getName());
        assertEquals("All spring items", loaded.getDescription());
        assertEquals(ProjectState.RUNNING, loaded.getState());
        assertEquals("ext-1", loaded.getExternalId());
        assertEquals("{\"merged\":1}", loaded.getJsonReintegrationResult());
        assertEquals("{\"updated\":2}", loaded.getJsonUpdateResult());
        assertEquals("reviewer", loaded.getLastModifiedBy());
        // The model's business key was never set, so the stored "key-p1" from addProject shows
        // that neither writer touched it.
        assertEquals("key-p1", loaded.getBusinessKey());
    }

    @Test
    void staleLastModifiedAtIsRefusedWithProjectChanged() throws Exception {
        final Node projectNode = addProject("p1", "APPROVED");
        final Project stale = ProjectJcrUtils.loadProject(projectNode);
        // The getter returns the model's own Calendar, so this moves the stale copy 1 ms before
        // the stored value.
        stale.getLastModifiedAt().add(Calendar.MILLISECOND, -1);

        final WpmIllegalStateException e = assertThrows(WpmIllegalStateException.class,
                () -> ProjectJcrUtils.checkModification(stale, projectNode));
        assertEquals(ErrorCode.PROJECT_CHANGED, e.getErrorCode());
        // A project loaded fresh from the same node has an equal timestamp and passes without
        // throwing.
        ProjectJcrUtils.checkModification(ProjectJcrUtils.loadProject(projectNode), projectNode);
    }

    @Test
    void externalIdAndStatusDelegatedMixinComeAndGoTogether() throws Exception {
        final Node projectNode = addProject("p1", "APPROVED");

        // A non-null id also adds the delegated mixin, and the null at the next call removes both
        // the property and the mixin.
        ProjectJcrUtils.setOrDeleteExternalId("ext-1", projectNode);
        session.save();
        assertTrue(ProjectJcrUtils.hasDelegatedMixin(projectNode));
        assertEquals("ext-1", ProjectJcrUtils.getExternalId(projectNode));

        ProjectJcrUtils.setOrDeleteExternalId(null, projectNode);
        session.save();
        assertFalse(ProjectJcrUtils.hasDelegatedMixin(projectNode));
        assertNull(ProjectJcrUtils.getExternalId(projectNode));
    }

    @Test
    void documentsAreTheHandlesWithAVariantOnTheProjectBranch() throws Exception {
        // "first" is on branch p1 only. "second" lists p1 after p2, so the branch's position in
        // the list does not matter. "other" is on p3 and must be left out.
        final Node first = addDocument("first", "p1");
        final Node second = addDocument("second", "p2", "p1");
        addDocument("other", "p3");
        // A handle with the right branch but no variant child must be left out, and so must a
        // plain node that carries the mixin and branch.
        session.getRootNode().addNode("no-variant", "hippo:handle").addMixin("hippo:versionInfo");
        session.getNode("/no-variant").setProperty("hippo:branches", new String[] {"p1"});
        final Node notAHandle = session.getRootNode().addNode("not-a-handle");
        notAHandle.addMixin("hippo:versionInfo");
        notAHandle.setProperty("hippo:branches", new String[] {"p1"});
        session.save();

        final List<String> documents = paths(ProjectJcrUtils.getDocuments(Set.of("p1"), session));
        // Sorted so the assertion does not depend on the order in which getDocuments returns the
        // nodes.
        documents.sort(null);
        assertEquals(List.of("/first", "/second"), documents);

        final Node projectNode = addProject("p1", "APPROVED");
        // The identifiers are given as second, "p1", project node, first. "p1" is not an
        // identifier, and the project node is not a hippo:handle, so both are dropped. The two
        // handles come back in the order they were given.
        final Node[] nodes = ProjectJcrUtils.getNodes(Arrays.asList(second.getIdentifier(), "p1",
                projectNode.getIdentifier(), first.getIdentifier()), "hippo:handle", session);
        assertEquals(List.of("/second", "/first"), paths(Arrays.asList(nodes)));
    }

    /**
     * Turns nodes into their paths so lists of nodes can be compared with plain string lists.
     */
    private static List<String> paths(final List<Node> nodes) throws RepositoryException {
        final List<String> paths = new ArrayList<>();
        for (final Node node : nodes) {
            paths.add(node.getPath());
        }
        return paths;
    }
}
