/*
 * Runs a scheduled campaign start or stop against the repository. It first checks that the project
 * has the state the action requires, then moves it to a transitional state and publishes or
 * depublishes each of its documents before setting the final state. It then records timestamps,
 * adds a completed system message, posts a project event and deletes the scheduler job. On a state
 * mismatch it disables the job's trigger instead and returns no document results.
 */
package com.talvovia.repository.wpm.project.schedule;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.message.ActionStage;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;
import com.talvovia.cms7.services.wpm.project.observation.ProjectEventService;
import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;
import com.talvovia.repository.wpm.project.ProjectScheduleJcrUtils;
import com.talvovia.repository.wpm.project.documentworkflow.DocumentWorkflowService;
import com.talvovia.repository.wpm.project.message.MessageService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.hippoecm.repository.api.DocumentWorkflowAction;
import org.talvovia.repository.scheduling.RepositoryScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_NODE_START_CAMPAIGN;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_NODE_STOP_CAMPAIGN;

final class CampaignActionExecutor {

    private static final Logger log = LoggerFactory.getLogger(CampaignActionExecutor.class);

    /**
     * The transitional state set before the document loop and the final state set after it.
     * startCampaign goes START_RUNNING then RUNNING, and stopCampaign goes STOP_RUNNING then
     * APPROVED. Only these two actions have entries in the three maps.
     */
    private static final Map<Action, Pair<ProjectState, ProjectState>> ACTION_START_END_STATE_PAIR_MAP = new HashMap<>();
    /**
     * The state the project must have for the action to run. A started campaign ends RUNNING,
     * which stopCampaign requires, and a stopped one ends APPROVED, which startCampaign requires,
     * so the two alternate.
     */
    private static final Map<Action, ProjectState> REQUIRED_STATE;
    /**
     * The name of the project child node holding the action's schedule, used to reach its trigger
     * when the job is disabled.
     */
    private static final Map<Action, String> ACTION_SCHEDULE_NODE_MAP;

    static {
        ACTION_START_END_STATE_PAIR_MAP.put(Action.startCampaign, ImmutablePair.of(ProjectState.START_RUNNING, ProjectState.RUNNING));
        ACTION_START_END_STATE_PAIR_MAP.put(Action.stopCampaign, ImmutablePair.of(ProjectState.STOP_RUNNING, ProjectState.APPROVED));
        REQUIRED_STATE = new HashMap<>();
        REQUIRED_STATE.put(Action.startCampaign, ProjectState.APPROVED);
        REQUIRED_STATE.put(Action.stopCampaign, ProjectState.RUNNING);
        ACTION_SCHEDULE_NODE_MAP = new HashMap<>();
        ACTION_SCHEDULE_NODE_MAP.put(Action.startCampaign, PROJECT_NODE_START_CAMPAIGN);
        ACTION_SCHEDULE_NODE_MAP.put(Action.stopCampaign, PROJECT_NODE_STOP_CAMPAIGN);
    }

    private final RepositoryScheduler repositoryScheduler;
    private final DocumentWorkflowService documentWorkflowService;
    private final MessageService messageService;
    /**
     * Maps a project id and a session to the ids of the documents the action covers. The second
     * constructor fills it with the static JCR lookup below.
     */
    private final BiFunction<String, Session, List<String>> projectDocumentStore;
    private final ProjectEventService projectEventService;

    CampaignActionExecutor(final RepositoryScheduler repositoryScheduler,
                           final DocumentWorkflowService documentWorkflowService,
                           final MessageService messageService,
                           final BiFunction<String, Session, List<String>> projectDocumentStore,
                           final ProjectEventService projectEventService) {
        this.projectEventService = projectEventService;
        this.repositoryScheduler = repositoryScheduler;
        this.documentWorkflowService = documentWorkflowService;
        this.messageService = messageService;
        this.projectDocumentStore = projectDocumentStore;
    }

    CampaignActionExecutor(final RepositoryScheduler repositoryScheduler,
                           final DocumentWorkflowService documentWorkflowService,
                           final MessageService messageService,
                           final ProjectEventService projectEventService) {
        this(repositoryScheduler, documentWorkflowService, messageService, CampaignActionExecutor::getDocumentIds,
                projectEventService);
    }

    /**
     * Publishes each document of the campaign's project and records the start timestamps. The
     * result has one entry per document, null when its publish succeeded.
     */
    Map<String, WpmWorkflowException> startCampaign(final Campaign campaign, final Session session) {
        return execute(session, campaign, Action.startCampaign, DocumentWorkflowAction.publish(),
                documentId -> documentWorkflowService.publish(documentId, campaign.getProject().getId(), session),
                ProjectScheduleJcrUtils::started);
    }

    Map<String, WpmWorkflowException> stopCampaign(final Campaign campaign, final Session session) {
        return execute(session, campaign, Action.stopCampaign, DocumentWorkflowAction.depublish(),
                documentId -> documentWorkflowService.depublish(documentId, campaign.getProject().getId(), session),
                ProjectScheduleJcrUtils::stopped);
    }

    /**
     * Example, startCampaign on an APPROVED project: the state becomes START_RUNNING and is saved,
     * and the documents are published. The state then becomes RUNNING and is saved, and the
     * timestamps, message and event are saved together before the job is deleted. Any
     * RepositoryException, including one from the timestamp updater, is rethrown as
     * WpmWorkflowException.
     */
    private Map<String, WpmWorkflowException> execute(final Session session, final Campaign campaign,
                                                      final Action campaignAction, final DocumentWorkflowAction dwfAction,
                                                      final Consumer<String> documentAction, final JcrBiConsumer<Project, Node> timestampsUpdater) {
        try {
            final Pair<ProjectState, ProjectState> statePair = ACTION_START_END_STATE_PAIR_MAP.get(campaignAction);
            final Node projectNode = ProjectJcrUtils.getProjectNode(campaign.getProject().getId(), session);
            final String state = ProjectJcrUtils.getState(projectNode);
            if (REQUIRED_STATE.get(campaignAction).name().equals(state)) {
                updateProjectState(projectNode, statePair.getLeft());
                session.save(); // save here as we don't want the heavy multi action to jeopardize this
                final List<String> documentIds = getDocumentIds(campaign.getProject(), session);
                // Only WpmWorkflowException is caught per document. Any other exception leaves
                // execute with the transitional state already saved and the job not deleted.
                final Map<String, WpmWorkflowException> exceptionMap = performAction(documentIds, dwfAction, documentAction);
                updateProjectState(projectNode, statePair.getRight());
                session.save();
                timestampsUpdater.accept(campaign.getProject(), projectNode);
                sendMessage(campaignAction, campaign, session);
                logWpmEvent(session, campaign.getProject(), campaignAction);
                session.save();// save all the updates(timestamps and wpm event) in one batch
                // The job is deleted only after every update above is saved, so an earlier failure
                // leaves the job in place.
                repositoryScheduler.deleteJob(campaign.getJobId());
                return exceptionMap;
            } else {
                // The job is kept here, and only its default trigger's hipposched:enabled flag is
                // set to false. A missing schedule, triggers or default node makes getNode throw a
                // RepositoryException, which is wrapped below.
                log.info("state must be'{}' for {} but it is {}, disabling the job.", REQUIRED_STATE.get(campaignAction), campaignAction, state);
                final Node jobTriggerNode = projectNode.getNode(ACTION_SCHEDULE_NODE_MAP.get(campaignAction))
                        .getNode("hipposched:triggers")
                        .getNode("default");
                jobTriggerNode.setProperty("hipposched:enabled", false);
                session.save();
                return Collections.emptyMap();
            }
        } catch (final RepositoryException e) {
            throw new WpmWorkflowException(e);
        }
    }

    private void updateProjectState(Node projectNode, ProjectState state) throws RepositoryException {
        ProjectJcrUtils.setState(state.name(), projectNode);
    }

    /**
     * Applies the action to each id in order and continues after a failure. Success is stored as a
     * null value, so callers must filter out nulls to find failures. With a duplicate id, the
     * later outcome overwrites the earlier one.
     */
    private Map<String, WpmWorkflowException> performAction(final List<String> documentIds, final DocumentWorkflowAction action,
                                                            final Consumer<String> documentAction) {
        final Map<String, WpmWorkflowException> exceptions = new HashMap<>();

        log.info("Performing {} on {} documents", action.getAction(), documentIds.size());

        for (String documentId : documentIds) {
            try {
                documentAction.accept(documentId);
                exceptions.put(documentId, null);
            } catch (WpmWorkflowException e) {
                exceptions.put(documentId, e);
            }
        }

        return exceptions;
    }

    private List<String> getDocumentIds(final Project project, final Session session) {
        return projectDocumentStore.apply(project.getId(), session);
    }

    /**
     * The default document store collects the JCR identifier of each handle node found for the
     * single project id.
     */
    private static List<String> getDocumentIds(final String projectId, final Session session) {
        try {
            final List<String> documentIds = new ArrayList<>();
            for (Node handleNode : ProjectJcrUtils.getDocuments(Collections.singleton(projectId), session)) {
                documentIds.add(handleNode.getIdentifier());
            }
            return documentIds;
        } catch (final RepositoryException e) {
            throw new WpmWorkflowException(e);
        }
    }

    /**
     * Adds a PROJECT system message at the onCompleted stage, credited to the user who scheduled
     * the campaign rather than to the session user.
     */
    private void sendMessage(Action action, Campaign campaign, Session systemSession) {
        Message message = new Message()
                .setType(MessageType.PROJECT)
                .setCreatedBy(campaign.getUserId())
                .setProjectId(campaign.getProject().getId())
                .setName(campaign.getProject().getName())
                .setAction(action.name())
                .setActionStage(ActionStage.onCompleted)
                .setSystemMessage(true);
        messageService.addMessage(message, systemSession);
    }

    /**
     * Posts a project event in the items category, stamped with the current time and attributed to
     * the session's user id.
     */
    private void logWpmEvent(Session session, Project project, Action action) {
        final WpmEvent wpmEvent = projectEventService.newInstance(project, session.getUserID(), action)
                .category(WpmEvent.CATEGORY_ITEMS);
        projectEventService.post(wpmEvent, Instant.now());
    }

    /**
     * Works like BiConsumer but may throw RepositoryException, so ProjectScheduleJcrUtils::started
     * and ::stopped fit here, with the exception handled in execute.
     */
    @FunctionalInterface
    private interface JcrBiConsumer<S, T> {
        void accept(S s, T t) throws RepositoryException;
    }

}
