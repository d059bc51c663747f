package com.talvovia.repository.wpm.project.message;

import org.talvovia.cms7.event.HippoEvent;

/**
 * Event handling for new messages
 */
public interface MessageEventService {

    /**
     * Post a message event
     *
     * @param event event to post
     */
    void post(HippoEvent<?> event);

}
