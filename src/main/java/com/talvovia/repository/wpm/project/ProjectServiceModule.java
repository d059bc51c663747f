/*
 * Wires the project, document-workflow, message and project-event services into the repository
 * when the daemon module starts, and removes them again when it stops. initialize builds each
 * service around the module's session, starts the two listeners and registers the services in
 * HippoServiceRegistry. shutdown stops and unregisters them in the reverse order. The message and
 * project-event services share one cluster node id and one event bus.
 */
package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.project.ProjectService;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventServiceImpl;
import com.talvovia.repository.wpm.project.documentworkflow.DocumentWorkflowService;
import com.talvovia.repository.wpm.project.documentworkflow.DocumentWorkflowServiceImpl;
import com.talvovia.repository.wpm.project.message.MessageService;
import com.talvovia.repository.wpm.project.message.MessageServiceImpl;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.repository.util.RepoUtils;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.eventbus.HippoEventBus;
import org.talvovia.repository.modules.DaemonModule;
import org.talvovia.repository.modules.ProvidesService;
import org.talvovia.repository.scheduling.RepositoryScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ProvidesService(types = ProjectService.class)
public class ProjectServiceModule implements DaemonModule {

    private static final Logger log = LoggerFactory.getLogger(ProjectServiceModule.class);

    private ProjectServiceImpl projectService;
    private ProjectEventListener projectEventListener;
    private DocumentWorkflowServiceImpl documentWorkflowService;
    private MessageServiceImpl messageService;
    private ProjectEventServiceImpl projectEventService;
    protected ProjectMergedListener projectMergedListener;

    @Override
    public void initialize(final Session session) throws RepositoryException {
        // The event listener is handed this service instance, so the service is built before the
        // listener is created and started.
        projectService = new ProjectServiceImpl(session);
        projectEventListener = new ProjectEventListener(session, projectService);
        projectEventListener.start();
        // Registered under Invalidatable as well, which is why shutdown unregisters it under both
        // types.
        HippoServiceRegistry.register(projectService, ProjectService.class, Invalidatable.class);

        documentWorkflowService = new DocumentWorkflowServiceImpl();
        HippoServiceRegistry.register(documentWorkflowService, DocumentWorkflowService.class);

        final String clusterId = RepoUtils.getClusterNodeId(session);
        HippoEventBus hippoEventBus = HippoServiceRegistry.getService(HippoEventBus.class);
        // With no event bus registered, a do-nothing bus stands in, so the message and
        // project-event services can still be built; events posted through it are discarded.
        if (hippoEventBus == null) {
            hippoEventBus = (anything) -> {};
        }
        // The bound method reference captures the bus chosen above at this point, so a bus
        // registered later is not used by the message service.
        messageService = new MessageServiceImpl(hippoEventBus::post, clusterId);
        HippoServiceRegistry.register(messageService, MessageService.class);
        projectEventService = new ProjectEventServiceImpl(clusterId, hippoEventBus);
        HippoServiceRegistry.register(projectEventService, ProjectEventService.class);

        // The merged listener gets only the factory for sessions impersonating workflowuser, built
        // from the module session, rather than a session itself.
        final ImpersonatingSessionSupplier sessionSupplier = ImpersonatingSessionSupplier.createSupplier("workflowuser", session);

        // The scheduler is looked up once, here; if none is registered, getService returns null
        // and the listener receives null.
        projectMergedListener = new ProjectMergedListener(session,
                sessionSupplier::createImpersonatedSession,
                HippoServiceRegistry.getService(RepositoryScheduler.class));
        projectMergedListener.start();
    }

    @Override
    public void shutdown() {
        // Each field is null-checked so shutdown also works after initialize failed part way. A
        // failed listener stop is only logged, so the remaining services are still unregistered.
        if (projectMergedListener != null) {
            try {
                projectMergedListener.stop();
            } catch (RepositoryException e) {
                log.error("Failed to stop {}", projectMergedListener.getClass().getSimpleName(), e);
            }
        }

        if (projectEventService != null) {
            HippoServiceRegistry.unregister(projectEventService, ProjectEventService.class);
        }
        if (messageService != null) {
            HippoServiceRegistry.unregister(messageService, MessageService.class);
        }
        if (documentWorkflowService != null) {
            HippoServiceRegistry.unregister(documentWorkflowService, DocumentWorkflowService.class);
        }
        if (projectEventListener != null) {
            try {
                projectEventListener.stop();
            } catch (RepositoryException e) {
                log.error("Failed to stop {}", projectEventListener.getClass().getSimpleName(), e);
            }
        }
        // Unregistered last, after its listener has stopped, and under both types it was
        // registered with.
        if (projectService != null) {
            HippoServiceRegistry.unregister(projectService, ProjectService.class);
            HippoServiceRegistry.unregister(projectService, Invalidatable.class);
        }

    }
}
