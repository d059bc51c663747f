/*
 * Scheduler entry point for campaign actions. It rebuilds a Campaign from the job attributes,
 * takes a lock keyed by project id and opens a system session. It then dispatches by method name
 * to the executor's start or stop action. Per-document failures are logged as warnings, while any
 * other exception is logged as an error and not rethrown.
 */
package com.talvovia.repository.wpm.project.schedule;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.ProjectService;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;
import com.talvovia.repository.wpm.project.documentworkflow.DocumentWorkflowService;
import com.talvovia.repository.wpm.project.message.MessageService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.jcr.Session;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockManagerUtils;
import org.talvovia.cms7.services.lock.LockResource;
import org.talvovia.repository.scheduling.RepositoryJob;
import org.talvovia.repository.scheduling.RepositoryJobExecutionContext;
import org.talvovia.repository.scheduling.RepositoryScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleCampaignJob implements RepositoryJob {

    private static final Logger log = LoggerFactory.getLogger(ScheduleCampaignJob.class);
    /**
     * The poll interval and the maximum total wait, both in milliseconds, passed to waitForLock.
     */
    private static final long WAIT_INTERVAL = 50L;
    private static final long MAX_WAIT_MILLIS = 10000L;

    private final ProjectService projectService;
    /**
     * Keys are the hipposched:methodName values, matching the Action constant names startCampaign
     * and stopCampaign.
     */
    private final Map<String, BiFunction<Campaign, Session, Map<String, WpmWorkflowException>>> actionFunctionMap;

    ScheduleCampaignJob(final ProjectService projectService, final CampaignActionExecutor campaignActionExecutor) {
        this.projectService = projectService;
        actionFunctionMap = new HashMap<>();
        actionFunctionMap.put("startCampaign", campaignActionExecutor::startCampaign);
        actionFunctionMap.put("stopCampaign", campaignActionExecutor::stopCampaign);
    }

    /**
     * Looks up the project service and the executor's dependencies in HippoServiceRegistry when
     * the job is constructed.
     */
    public ScheduleCampaignJob() {
        this(HippoServiceRegistry.getService(ProjectService.class),
                new CampaignActionExecutor(HippoServiceRegistry.getService(RepositoryScheduler.class),
                        HippoServiceRegistry.getService(DocumentWorkflowService.class),
                        HippoServiceRegistry.getService(MessageService.class),
                        HippoServiceRegistry.getService(ProjectEventService.class)));
    }

    @Override
    public void execute(final RepositoryJobExecutionContext context) {
        final LockManager lockManager = HippoServiceRegistry.getService(LockManager.class);
        final String actionName = context.getAttribute("hipposched:methodName");
        final String projectId = context.getAttribute(CampaignRepositoryJobInfo.PROJECT_ID);
        final String userId = context.getAttribute(CampaignRepositoryJobInfo.USER_ID);
        final String jobId = context.getAttribute(CampaignRepositoryJobInfo.JOB_ID);
        // A Campaign exists only if the project service finds the project; otherwise execute ends
        // without acting or logging.
        final Optional<Campaign> campaignOption = projectService.getProject(projectId).map(p -> new Campaign(p, userId, jobId));
        if (campaignOption.isPresent()) {
            log.debug("Execute action:{} for project:{projectId:{}}", actionName, projectId);
            Session systemSession = null;
            // The try-with-resources closes the lock before catch and finally run, so the session
            // is logged out after the lock is released.
            try (LockResource lockResource = LockManagerUtils.waitForLock(lockManager, projectId, WAIT_INTERVAL, MAX_WAIT_MILLIS)) {
                final Campaign campaign = campaignOption.get();
                systemSession = context.createSystemSession();
                executeAction(actionName, campaign, systemSession);
            } catch (Exception e) {
                log.error("Unexpected error during {}", actionName, e);
            } finally {
                if (systemSession != null) {
                    systemSession.logout();
                }
            }
        }
    }

    private void executeAction(final String actionName, final Campaign campaign, final Session systemSession) {
        // An action name with no entry makes get return null and apply throw, which execute logs
        // as an error. A null value in the result marks a successful document.
        final Map<String, WpmWorkflowException> exceptions = actionFunctionMap.get(actionName).apply(campaign, systemSession);
        exceptions.entrySet().stream().filter(e -> e.getValue() != null)
                .forEach(e -> log.warn("Operation on document with id '{}' failed: {}", e.getKey(), e.getValue().getMessage()));
    }

}
