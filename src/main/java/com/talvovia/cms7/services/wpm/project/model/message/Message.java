/*
 * Chainable mutable model of one message on a project, or on an item of it. MessageValidator
 * checks it, MessageService.addMessage stores it below its project, and
 * MessageJcrUtils.readMessage reads it back with the node identifier as id.
 * MessageService.addMessage also posts a ProjectMessageEvent built from projectId, createdBy and
 * action. toString covers only some of the fields, so two messages can print the same and still
 * differ.
 */
package com.talvovia.cms7.services.wpm.project.model.message;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A message on a project, or on one of its items. Setters return the message so calls can be
 * chained.
 */
public class Message {

    /**
     * Required by MessageValidator, which names "messageType" in the refusal. PROJECT messages may
     * leave itemId null; CHANNEL messages may not.
     */
    private MessageType type;
    private String projectId;
    /**
     * Null is refused for a CHANNEL message and accepted for a PROJECT message, as
     * MessageServiceTest shows.
     */
    private String itemId;
    private String name;
    /**
     * Not needed when adding. After storing, readMessage sets it to the message node's identifier.
     */
    private String id;
    private Calendar created;
    private String createdBy;
    /**
     * MessageValidator refuses a text longer than its configured limit. With a limit of 10, ten
     * characters pass and eleven are refused.
     */
    private String message;
    /**
     * True on the message that a startCampaign job writes. The getter is named getSystemMessage,
     * not isSystemMessage.
     */
    private boolean systemMessage;
    private String action;
    private ActionStage actionStage;
    /**
     * Starts as an empty HashMap. Stored properties such as {"channel"="web"} come back from
     * readMessage as an equal map.
     */
    private Map<String, String> messageProperties = new HashMap<>();

    public MessageType getType() {
        return type;
    }

    public Message setType(final MessageType type) {
        this.type = type;
        return this;
    }

    public String getProjectId() {
        return projectId;
    }

    public Message setProjectId(final String projectId) {
        this.projectId = projectId;
        return this;
    }

    public String getItemId() {
        return itemId;
    }

    public Message setItemId(final String itemId) {
        this.itemId = itemId;
        return this;
    }

    public String getName() {
        return name;
    }

    public Message setName(final String name) {
        this.name = name;
        return this;
    }

    public String getId() {
        return id;
    }

    public Message setId(final String id) {
        this.id = id;
        return this;
    }

    public Calendar getCreated() {
        return created;
    }

    public Message setCreated(final Calendar created) {
        this.created = created;
        return this;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Message setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public Message setMessage(final String message) {
        this.message = message;
        return this;
    }

    public boolean getSystemMessage() {
        return systemMessage;
    }

    public Message setSystemMessage(final boolean systemMessage) {
        this.systemMessage = systemMessage;
        return this;
    }

    public String getAction() {
        return action;
    }

    public Message setAction(final String action) {
        this.action = action;
        return this;
    }

    public ActionStage getActionStage() {
        return actionStage;
    }

    public Message setActionStage(final ActionStage actionStage) {
        this.actionStage = actionStage;
        return this;
    }

    /**
     * Never null: an empty map when the message has no properties.
     */
    public Map<String, String> getMessageProperties() {
        return messageProperties;
    }

    public Message setMessageProperties(final Map<String, String> messageProperties) {
        this.messageProperties = messageProperties;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out id, created, the message text, systemMessage and the properties. So when
        // MessageServiceTest compares the toString of a written and a read message, it checks only
        // type, projectId, itemId, name, createdBy, action and actionStage.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("type", type)
                .append("projectId", projectId)
                .append("itemId", itemId)
                .append("name", name)
                .append("createdBy", createdBy)
                .append("action", action)
                .append("actionStage", actionStage)
                .toString();
    }
}
