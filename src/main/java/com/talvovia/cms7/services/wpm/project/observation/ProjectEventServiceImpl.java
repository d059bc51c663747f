/*
 * Builds events stamped with this node's cluster id and publishes them on a HippoEventBus. The
 * newInstance methods only assemble an event, so the caller can still add fields such as a channel
 * or document id. Nothing reaches the bus until post is called, which also sets the timestamp.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import java.time.Instant;

import org.talvovia.cms7.event.HippoEvent;
import org.talvovia.cms7.services.eventbus.HippoEventBus;

public class ProjectEventServiceImpl implements ProjectEventService {

    private final String clusterId;
    private final HippoEventBus hippoEventBus;

    public ProjectEventServiceImpl(final String clusterId, final HippoEventBus hippoEventBus) {
        this.clusterId = clusterId;
        this.hippoEventBus = hippoEventBus;
    }

    /**
     * Create a WPM event with an action, project and user. The event is not posted yet.
     */
    @Override
    public WpmEvent newInstance(final Project project, final String user, final Enum<?> action) {
        // The action is stored by enum constant name, so Action.requestReview becomes
        // "requestReview"; the project id and business key are copied from the project.
        return new WpmEvent()
                .action(action.name())
                .user(user)
                .clusterOriginatorId(this.clusterId)
                .projectId(project.getId())
                .projectBusinessKey(project.getBusinessKey());
    }

    /**
     * Create a project message event from a message. The event is not posted yet.
     */
    @Override
    public ProjectMessageEvent newInstance(final Message message) {
        // The message's creator becomes the event user and its action is used as given.
        return new ProjectMessageEvent()
                        .user(message.getCreatedBy())
                        .action(message.getAction())
                        .clusterOriginatorId(this.clusterId)
                        .projectId(message.getProjectId())
                ;
    }

    @Override
    public <E extends HippoEvent<E>> E post(final E event, final Instant timestamp) {
        // The timestamp is set before posting so listeners see it; Instant.ofEpochSecond(2) is
        // stored as 2000 milliseconds, and the same event is returned for chaining.
        event.timestamp(timestamp.toEpochMilli());
        hippoEventBus.post(event);
        return event;
    }


}
