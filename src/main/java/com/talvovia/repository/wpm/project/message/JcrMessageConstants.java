package com.talvovia.repository.wpm.project.message;

/**
 * JCR hierarchy of messages
 * <pre>
 * /hippowpm:hippowpm
 *   /hippowpm:projects
 *     /{projectId}
 *       /hippowpm:messages
 *         /[a-z]/[a-z]
 *         / ({uuid}) (hippowpm:message) node
 *             + hippowpm:type     (string) message type, e.g. DOCUMENT or CHANNEL
 *             + hippowpm:createdBy(string) user creating this message
 *             + hippowpm:created  (date) datetime message was created
 *             + hippowpm:message  (string) user entered message
 *             + hippowpm:action   (string) action associated with this message
 *             + hippowpm:name     (string)
 *             - hippowpm:itemid   (string) item associated with this message
 * </pre>
 */
final class JcrMessageConstants {

    /**
     * Constants holder, not meant to be instantiated.
     */
    private JcrMessageConstants() {
    }

    /**
     * node type for listing messages underneath projects
     */
    static final String NODE_TYPE_HIPPOWPM_MESSAGES = "hippowpm:messages";

    /**
     * node type underneath NODE_TYPE_HIPPOWPM_MESSAGES
     */
    static final String NODE_TYPE_HIPPOWPM_MESSAGE = "hippowpm:message";

    /**
     * identifier of the item...only relevant for CHANNEL/DOCUMENT
     */
    static final String PROPERTY_HIPPOWPM_ITEM_ID = "hippowpm:itemid";

    /**
     * date when message is created
     */
    static final String PROPERTY_HIPPOWPM_CREATED = "hippowpm:created";

    /**
     * user that has created the change
     */
    static final String PROPERTY_HIPPOWPM_CREATED_BY = "hippowpm:createdBy";

    /**
     * message type, stored as the name of the MessageType
     */
    static final String PROPERTY_HIPPOWPM_TYPE = "hippowpm:type";

    /**
     * action associated with this request/change
     */
    static final String PROPERTY_HIPPOWPM_ACTION = "hippowpm:action";

    /**
     * message entered by the user: can be any text
     */
    static final String PROPERTY_HIPPOWPM_MESSAGE = "hippowpm:message";

    /**
     * is it user entered message or system generated
     */
    static final String PROPERTY_HIPPOWPM_SYSTEM_MESSAGE = "hippowpm:systemMessage";

    /**
     * name of the item this message is associated too
     */
    static final String PROPERTY_HIPPOWPM_NAME = "hippowpm:name";

    /**
     * name of the ActionStage of the action
     */
    static final String PROPERTY_HIPPOWPM_ACTION_STAGE = "hippowpm:actionStage";

    /**
     * Multi-valued keys and values of the properties stored along the message,
     * matched by their position
     */
    static final String PROPERTY_HIPPOWPM_MESSAGE_KEYS = "hippowpm:messageKeys";
    /**
     * Keys and values are stored as two parallel multi-valued properties. Entry i of one pairs
     * with entry i of the other. Example: keys [a, b] with vals [1, 2] read back as {a=1, b=2}.
     * Both must be written together and in the same order. Type and action stage are stored as
     * enum constant names, so renaming a constant stops stored messages from being read.
     */
    static final String PROPERTY_HIPPOWPM_MESSAGE_VALS = "hippowpm:messageVals";
}
