package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Validator for {@link Message}s. See {@link #validateMessage(Message)} for how
 * they are validated.
 */
public class MessageValidator {

    /**
     * Length is counted with String.length, so a character outside the Basic Multilingual Plane
     * counts as two.
     */
    private final int maxMessageLength;

    /**
     * @param maxMessageLength maximum length of the message text
     */
    public MessageValidator(final int maxMessageLength) {
        this.maxMessageLength = maxMessageLength;
    }

    /**
     * Default constructor limiting the message text to 1024 chars
     */
    public MessageValidator() {
        this(1024);
    }

    /**
     * Validate a message for validity.
     *
     * 1) all messages should contain a projectId
     * 2) all messages should contain a message type
     * 3) all messages should contain a createdBy
     * 4) all messages should contain an action
     * 5) message text must not exceed maxMessageLength
     * 6) channel/document messages must contain an itemId
     *
     * @param message the message to validate
     * @throws WpmIllegalStateException if message does not pass validation criteria
     */
    public void validateMessage(final Message message) throws WpmIllegalStateException {
        // Checks run in this order and the first failure is thrown, with the message's toString in
        // the text. The required fields match most of what MessageJcrUtils reads with getProperty.
        if (StringUtils.isBlank(message.getProjectId())) {
            throw new WpmIllegalStateException("message must contain a projectId: " + message);
        }
        if (message.getType() == null) {
            throw new WpmIllegalStateException("message must contain a messageType: " + message);
        }
        if (StringUtils.isBlank(message.getCreatedBy())) {
            throw new WpmIllegalStateException("message must contain a createdBy: " + message);
        }
        if (StringUtils.isBlank(message.getAction())) {
            throw new WpmIllegalStateException("message must contain an action: " + message);
        }
        // StringUtils.length of null is 0, so absent text passes. Text of exactly maxMessageLength
        // characters also passes.
        if (StringUtils.length(message.getMessage()) > maxMessageLength) {
            throw new WpmIllegalStateException("message length exceeds " + maxMessageLength + " characters: " + message);
        }
        // Only CHANNEL and DOCUMENT messages must carry an item id; other types may leave it out.
        EnumSet<MessageType> itemMessageTypes = EnumSet.of(MessageType.CHANNEL, MessageType.DOCUMENT);
        if (itemMessageTypes.contains(message.getType())) {
            if (StringUtils.isBlank(message.getItemId())) {
                throw new WpmIllegalStateException("message must contain an itemId: " + message);
            }
        }
    }

}
