package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.project.model.message.Message;

import javax.jcr.Session;

/**
 * Service allowing handling of {@link com.talvovia.cms7.services.wpm.project.model.message.Message}s for a project
 */
public interface MessageService {

    /**
     * Add a new message to a project
     *
     * @param message {@link Message} to add
     * @param session JCR session used to store the message
     */
    void addMessage(Message message, Session session);

}
