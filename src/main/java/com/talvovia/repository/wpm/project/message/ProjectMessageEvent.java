package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.talvovia.cms7.event.HippoEvent;

/**
 * HippoEvent that is fired when a message is added to a project
 */
public class ProjectMessageEvent extends HippoEvent<ProjectMessageEvent> {

    public static final String CLUSTER_NODE_ORIGINATOR = "clusterNode-originator";
    public static final String CATEGORY_WPM_MESSAGES = "hippo-addon-wpm-messages";
    public static final String PROJECT_ID = "projectId";

    /**
     * Creates an event in the messages category
     */
    public ProjectMessageEvent() {
        // Every event built this way carries the messages category.
        super(WpmEvent.CATEGORY_ITEMS);
        category(CATEGORY_WPM_MESSAGES);
    }

    /**
     * Constructor allowing conversion of a simple hippo event into
     * an instance of this class.
     * @param hippoEvent Event to wrap into this class
     */
    public ProjectMessageEvent(final HippoEvent hippoEvent) {
        // The wrapped event's attributes are used as is. category() below still returns the
        // constant whatever the wrapped event holds.
        super(hippoEvent);
    }

    public String clusterOriginatorId() {
        // The attribute must be a String, or the cast throws ClassCastException.
        return (String) super.get(CLUSTER_NODE_ORIGINATOR);
    }

    public String projectId() {
        return (String) super.get(PROJECT_ID);
    }

    /**
     * Hard-coded rather than read from the event's attributes.
     */
    public String category() {
        return CATEGORY_WPM_MESSAGES;
    }

    public ProjectMessageEvent clusterOriginatorId(final String clusterOriginatorId) {
        super.set(CLUSTER_NODE_ORIGINATOR, clusterOriginatorId);
        return this;
    }

    public ProjectMessageEvent projectId(final String projectId) {
        // Relies on HippoEvent.set returning this, typed as ProjectMessageEvent through the
        // generic parameter.
        return super.set(PROJECT_ID, projectId);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append(PROJECT_ID, projectId())
                .append("action", action())
                .append("timestamp", timestamp())
                .append("clusterOriginatorId", clusterOriginatorId())
                .toString();
    }
}
