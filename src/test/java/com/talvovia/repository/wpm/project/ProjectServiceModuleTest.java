/*
 * Tests the module's lifecycle and its project cache. Starting the host registers the services,
 * and closing it unregisters them. getProjects always includes master and leaves out a project
 * whose state is unknown. A request keeps the snapshot it first received even after the cache is
 * invalidated, while calls without a request see fresh data. A saved change below the projects
 * root invalidates the cache through observation.
 */
package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectService;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;
import com.talvovia.repository.wpm.project.documentworkflow.DocumentWorkflowService;
import com.talvovia.repository.wpm.project.message.MessageService;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.servlet.ServletRequest;

import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.HippoServiceRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectServiceModuleTest extends HostTestSupport {

    /**
     * The five services the module must register on start and unregister on shutdown.
     */
    private final Class<?>[] serviceTypes = {ProjectService.class, Invalidatable.class,
            DocumentWorkflowService.class, MessageService.class, ProjectEventService.class};

    @Test
    void initializeRegistersServicesAndShutdownUnregistersThem() throws Exception {
        for (final Class<?> type : serviceTypes) {
            assertNotNull(HippoServiceRegistry.getService(type), type.getName());
        }
        // One object serves as both ProjectService and Invalidatable, so invalidating it clears
        // the cache that getProjects reads.
        assertSame(HippoServiceRegistry.getService(ProjectService.class), HippoServiceRegistry.getService(Invalidatable.class));

        session.logout();
        host.close();
        // Clearing host makes stopHost in HostTestSupport skip a second logout and close.
        host = null;
        for (final Class<?> type : serviceTypes) {
            assertNull(HippoServiceRegistry.getService(type), type.getName());
        }
    }

    @Test
    void servesMasterAndStoredProjectsLeavingOutAnUnknownState() throws Exception {
        addProject("p1", "APPROVED");
        // "NOT_A_STATE" matches no ProjectState constant, so this project must be missing from the
        // result.
        addProject("broken", "NOT_A_STATE");

        final Map<String, Project> projects = HippoServiceRegistry.getService(ProjectService.class).getProjects();

        // master is served without any node being added for it.
        assertEquals(Set.of("master", "p1"), projects.keySet());
        final Project p1 = projects.get("p1");
        assertEquals("Project p1", p1.getName());
        assertEquals(ProjectState.APPROVED, p1.getState());
        assertEquals("key-p1", p1.getBusinessKey());
        assertEquals("editor", p1.getLastModifiedBy());
    }

    @Test
    void requestKeepsOneSnapshotWhileTheCacheMovesOn() throws Exception {
        final ProjectService projectService = HippoServiceRegistry.getService(ProjectService.class);
        final ServletRequest request = newRequest();
        // The snapshot is kept as a request attribute, which is why the request below supports
        // getAttribute and setAttribute.
        final Map<String, Project> snapshot = projectService.getProjects(request);

        addProject("p1", "APPROVED");
        // Both a new project and an explicit invalidation happen after the snapshot was taken.
        HippoServiceRegistry.getService(Invalidatable.class).invalidate();

        // The request still gets the very same map, so it does not see p1, while the call without
        // a request reloads and finds it.
        assertSame(snapshot, projectService.getProjects(request));
        assertFalse(projectService.getProject("p1", request).isPresent());
        assertTrue(projectService.getProject("p1").isPresent());
    }

    @Test
    void savedChangeBelowProjectsRootInvalidatesTheCache() throws Exception {
        final Node projectNode = addProject("p1", "APPROVED");
        final ProjectService projectService = HippoServiceRegistry.getService(ProjectService.class);
        assertEquals("Project p1", projectService.getProject("p1").orElseThrow().getName());

        // Only saving triggers invalidation. The observation event arrives on another thread, so
        // waitFor polls until the new name shows.
        ProjectJcrUtils.setName("Renamed", projectNode);
        session.save();

        waitFor(() -> "Renamed".equals(projectService.getProject("p1").orElseThrow().getName()));
    }

    /**
     * A proxy ServletRequest backed by a map. Any method other than getAttribute or setAttribute
     * throws UnsupportedOperationException, which would fail the test if the service called it.
     */
    private static ServletRequest newRequest() {
        final Map<Object, Object> attributes = new HashMap<>();
        return (ServletRequest) Proxy.newProxyInstance(ServletRequest.class.getClassLoader(),
                new Class<?>[] {ServletRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getAttribute" -> attributes.get(args[0]);
                    case "setAttribute" -> attributes.put(args[0], args[1]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
