/*
 * Event type that carries project, channel, document and business-key values as named entries of
 * the underlying HippoEvent, plus the id of the cluster node that produced it. Each value has a
 * getter that casts the stored entry to String and a fluent setter of the same name, so fields can
 * be chained after creation.
 */
package com.talvovia.cms7.services.wpm.wpm.observation;

import org.talvovia.cms7.event.HippoEvent;

public class WpmEvent extends HippoEvent<WpmEvent> {

    /**
     * Key under which the originating cluster node's id is stored.
     */
    private static final String CLUSTER_NODE_ORIGINATOR = "clusterNode-originator";

    /**
     * Application and category of WPM events
     */
    public static final String CATEGORY_ITEMS = "hippo-addon-wpm";

    /** The <code>projectId</code> key. */
    private static final String PROJECT_ID = "projectId";

    /** The <code>documentId</code> key. */
    private static final String DOCUMENT_ID = "documentId";

    /** The <code>channelId</code> key. */
    private static final String CHANNEL_ID = "channelId";

    private static final String PROJECT_BUSINESS_KEY = "projectBusinessKey";

    /**
     * The category string is passed to the superclass constructor and also set explicitly as the
     * category.
     */
    public WpmEvent() {
        super(CATEGORY_ITEMS);
        category(CATEGORY_ITEMS);
    }

    /**
     * Builds from an existing event; the category is not set here.
     */
    public WpmEvent(final HippoEvent<?> event) {
        super(event);
    }

    /**
     * The cast throws ClassCastException if a non-string value was stored under this key.
     */
    public String clusterOriginatorId() {
        return (String) super.get(CLUSTER_NODE_ORIGINATOR);
    }

    /**
     * Returns this directly, while the other setters return the result of set.
     */
    public WpmEvent clusterOriginatorId(final String clusterOriginatorId) {
        super.set(CLUSTER_NODE_ORIGINATOR, clusterOriginatorId);
        return this;
    }

    public static String eventCategory() {
        return CATEGORY_ITEMS;
    }

    public String projectId() {
        return (String) super.get(PROJECT_ID);
    }

    public WpmEvent projectId(final String projectId) {
        return super.set(PROJECT_ID, projectId);
    }

    public WpmEvent channelId(final String channelId) {
        return super.set(CHANNEL_ID, channelId);
    }


    public String channelId() {
        return (String) super.get(CHANNEL_ID);
    }

    public WpmEvent documentId(final String documentId) {
        return super.set(DOCUMENT_ID, documentId);
    }

    public String documentId() {
        return (String) super.get(DOCUMENT_ID);
    }

    public String projectBusinessKey() {
        return (String) super.get(PROJECT_BUSINESS_KEY);
    }

    public WpmEvent projectBusinessKey(final String businessKey) {
        return super.set(PROJECT_BUSINESS_KEY, businessKey);
    }

}
