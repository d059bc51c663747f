/*
 * Maps a project message between the Message domain object and its JCR node, and creates that node
 * at its place under the project. writeMessage copies each field through a private setter, and
 * readMessage reads them back through the matching getters, using the property names from
 * JcrMessageConstants plus a project id property named inline. Type, name, project id, createdBy,
 * created and action are read with Node.getProperty, which throws when the property is absent.
 * Item id, text, system flag, action stage and extra properties fall back to defaults. Nodes
 * created here are not saved.
 */
package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.project.model.message.ActionStage;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.commons.JcrUtils;

import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECTS_ROOT;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.NODE_TYPE_HIPPOWPM_MESSAGE;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.NODE_TYPE_HIPPOWPM_MESSAGES;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_ACTION;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_ACTION_STAGE;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_CREATED;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_CREATED_BY;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_ITEM_ID;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_MESSAGE;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_MESSAGE_KEYS;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_MESSAGE_VALS;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_NAME;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_SYSTEM_MESSAGE;
import static com.talvovia.repository.wpm.project.message.JcrMessageConstants.PROPERTY_HIPPOWPM_TYPE;

/**
 * JCR utilities to deal with {@link Message}s.
 *
 * For the example structure of a message node, see {@link JcrMessageConstants}.
 */
public final class MessageJcrUtils {

    private MessageJcrUtils() {
    }

    /**
     * @param messageNode JCR node representing a {@link Message}
     * @return domain object representing a message
     */
    public static Message readMessage(final Node messageNode) throws RepositoryException {
        // All getters read the same node, and the first required property that is missing stops
        // the read with a PathNotFoundException. The message id is the node's JCR identifier, not
        // a stored property.
        return new Message()
                .setType(getMessageType(messageNode))
                .setProjectId(getProjectId(messageNode))
                .setItemId(getItemId(messageNode))
                .setName(getName(messageNode))
                .setId(getIdentifier(messageNode))
                .setCreated(getCreated(messageNode))
                .setCreatedBy(getCreatedBy(messageNode))
                .setMessage(getMessage(messageNode))
                .setSystemMessage(getSystemMessage(messageNode))
                .setAction(getAction(messageNode))
                .setActionStage(getActionStage(messageNode))
                .setMessageProperties(getMessageProperties(messageNode));
    }

    /**
     * Write message data to a message JCR node
     *
     * @param messageNode JCR node representing a message
     * @param message     message domain object
     * @return identifier of the message node
     */
    public static String writeMessage(final Node messageNode, final Message message) throws RepositoryException {
        // A null type fails here on name(). Passing null to setProperty removes a property under
        // JCR rules, so a null name, project id, creator or action leaves a node that readMessage
        // cannot read back. A null item id, blank text or null action stage is simply skipped.
        setMessageType(messageNode, message.getType());
        setName(messageNode, message.getName());
        setProjectId(messageNode, message.getProjectId());
        setItemId(messageNode, message.getItemId());
        // A missing creation date is replaced by the current time, so every written node carries
        // the created property that getCreated requires.
        setCreated(messageNode, Optional.ofNullable(message.getCreated()).orElseGet(Calendar::getInstance) );
        setCreatedBy(messageNode, message.getCreatedBy());
        setMessage(messageNode, message.getMessage());
        setAction(messageNode, message.getAction());
        setActionStage(messageNode, message.getActionStage());
        setSystemMessage(messageNode, message.getSystemMessage());
        // The properties map must not be null, because setMessageProperties calls isEmpty on it.
        setMessageProperties(messageNode, message.getMessageProperties());
        setActionStage(messageNode, message.getActionStage());

        // Returns the same identifier that readMessage later sets as the message id.
        return getIdentifier(messageNode);
    }

    public static String getIdentifier(final Node messageNode) throws RepositoryException {
        return messageNode.getIdentifier();
    }

    /**
     * For project p1 and random path k/q/{uuid}, the node ends at
     * PROJECTS_ROOT/p1/hippowpm:messages/k/q/{uuid}. getOrCreateByPath gives each missing node on
     * the way the type hippowpm:messages and the last one the type hippowpm:message. Because
     * autoSave is false, the caller must save the session.
     */
    public static Node createMessageNode(final String projectId, final String randomPath, final Session session) throws RepositoryException {
        final String messagePath = String.join("/", PROJECTS_ROOT, projectId, NODE_TYPE_HIPPOWPM_MESSAGES, randomPath);
        return JcrUtils.getOrCreateByPath(messagePath, NODE_TYPE_HIPPOWPM_MESSAGES, NODE_TYPE_HIPPOWPM_MESSAGE, session, false);
    }

    private static String getName(final Node messageNode) throws RepositoryException {
        return messageNode.getProperty(PROPERTY_HIPPOWPM_NAME).getString();
    }

    private static void setName(final Node messageNode, final String name) throws RepositoryException {
        messageNode.setProperty(PROPERTY_HIPPOWPM_NAME, name);
    }

    private static String getProjectId(final Node messageNode) throws RepositoryException {
        // The property name is written inline here and in setProjectId, so the two strings must
        // stay identical.
        return messageNode.getProperty("hippowpm:projectid").getString();
    }

    private static void setProjectId(final Node messageNode, final String projectId) throws RepositoryException {
        messageNode.setProperty("hippowpm:projectid", projectId);
    }

    private static String getItemId(final Node messageNode) throws RepositoryException {
        // Item id is optional: an absent property reads as null, matching setItemId, which skips
        // null.
        return JcrUtils.getStringProperty(messageNode, PROPERTY_HIPPOWPM_ITEM_ID, null);
    }

    private static void setItemId(final Node messageNode, final String itemId) throws RepositoryException {
        if (itemId != null) {
            messageNode.setProperty(PROPERTY_HIPPOWPM_ITEM_ID, itemId);
        }
    }

    private static String getCreatedBy(final Node messageNode) throws RepositoryException {
        return messageNode.getProperty(PROPERTY_HIPPOWPM_CREATED_BY).getString();
    }

    private static void setCreatedBy(final Node messageNode, final String createdBy) throws RepositoryException {
        messageNode.setProperty(PROPERTY_HIPPOWPM_CREATED_BY, createdBy);
    }

    private static Calendar getCreated(final Node messageNode) throws RepositoryException {
        return messageNode.getProperty(PROPERTY_HIPPOWPM_CREATED).getDate();
    }

    private static void setCreated(final Node messageNode, final Calendar created) throws RepositoryException {
        messageNode.setProperty(PROPERTY_HIPPOWPM_CREATED, created);
    }

    /**
     * valueOf throws IllegalArgumentException for any stored string that is not exactly a
     * MessageType constant name.
     */
    public static MessageType getMessageType(final Node messageNode) throws RepositoryException {
        return MessageType.valueOf(messageNode.getProperty(PROPERTY_HIPPOWPM_TYPE).getString());
    }

    private static void setMessageType(final Node messageNode, final MessageType messageType) throws RepositoryException {
        messageNode.setProperty(PROPERTY_HIPPOWPM_TYPE, messageType.name());
    }

    public static String getAction(final Node messageNode) throws RepositoryException {
        return messageNode.getProperty(PROPERTY_HIPPOWPM_ACTION).getString();
    }

    private static void setAction(final Node messageNode, final String action) throws RepositoryException {
        messageNode.setProperty(PROPERTY_HIPPOWPM_ACTION, action);
    }

    private static String getMessage(final Node messageNode) throws RepositoryException {
        // An absent property reads as null; since setMessage never stores blank text, an empty or
        // whitespace-only message comes back as null.
        return JcrUtils.getStringProperty(messageNode, PROPERTY_HIPPOWPM_MESSAGE, null);
    }

    private static void setMessage(final Node messageNode, final String message) throws RepositoryException {
        if (StringUtils.isNotBlank(message)) {
            messageNode.setProperty(PROPERTY_HIPPOWPM_MESSAGE, message);
        }
    }

    private static void setSystemMessage(final Node messageNode, final boolean isSystemMessage) throws RepositoryException {
        messageNode.setProperty(PROPERTY_HIPPOWPM_SYSTEM_MESSAGE, isSystemMessage);
    }

    private static Boolean getSystemMessage(final Node messageNode) throws RepositoryException {
        // Nodes without the flag read as false, meaning not system generated.
        return JcrUtils.getBooleanProperty(messageNode, PROPERTY_HIPPOWPM_SYSTEM_MESSAGE, false);
    }

    private static ActionStage getActionStage(final Node messageNode) throws RepositoryException {
        // Messages without an action stage property are treated as onCompleted
        return messageNode.hasProperty(PROPERTY_HIPPOWPM_ACTION_STAGE) ?
                ActionStage.valueOf(messageNode.getProperty(PROPERTY_HIPPOWPM_ACTION_STAGE).getString()) : ActionStage.onCompleted;
    }

    private static void setActionStage(final Node messageNode, final ActionStage actionStage) throws RepositoryException {
        if (actionStage != null) {
            messageNode.setProperty(PROPERTY_HIPPOWPM_ACTION_STAGE, actionStage.name());
        }
    }

    private static Map<String, String> getMessageProperties(final Node messageNode) throws RepositoryException {
        // Keys and values are paired by position, so keys [a, b] with values [x, y] give {a=x,
        // b=y}. The values property must exist whenever keys does and hold at least as many
        // entries, or getProperty or vals.get throws. A repeated key keeps the value at its last
        // position.
        if (messageNode.hasProperty(PROPERTY_HIPPOWPM_MESSAGE_KEYS)) {
            final Map<String, String> properties = new HashMap<>();
             final List<String> keys = getValuesAsList(messageNode.getProperty(PROPERTY_HIPPOWPM_MESSAGE_KEYS));
            final List<String> vals = getValuesAsList(messageNode.getProperty(PROPERTY_HIPPOWPM_MESSAGE_VALS));
            for ( int i = 0; i < keys.size(); i++) {
                properties.put(keys.get(i), vals.get(i));
            }
            return properties;
        }
        // messages without stored keys have no properties
        return Collections.emptyMap();
    }

    private static void setMessageProperties(final Node node, final Map<String, String> messageProperties) throws RepositoryException {

        // An empty map writes nothing and leaves any keys and values already on the node
        // unchanged. Both lists are filled in the same forEach, so position i in keys and in vals
        // comes from one entry, which getMessageProperties relies on.
        if ( !messageProperties.isEmpty()) {
            final List<String> keys = new ArrayList<>();
            final List<String> vals = new ArrayList<>();
            messageProperties.forEach((key, val) -> { keys.add(key); vals.add(val); });

            node.setProperty(PROPERTY_HIPPOWPM_MESSAGE_KEYS, keys.toArray(new String[0]));
            node.setProperty(PROPERTY_HIPPOWPM_MESSAGE_VALS, vals.toArray(new String[0]));
        }
    }

    private static List<String> getValuesAsList(final Property property)  throws RepositoryException {
        final List<String> values = new ArrayList<>();
        // getValues works only on multi-valued properties and throws ValueFormatException on a
        // single-valued one. Keys and values must therefore be stored as arrays, as
        // setMessageProperties does.
        for (Value value : property.getValues()) {
            values.add(value.getString());
        }
        return values;
    }

}
