/*
 * Builds unposted events for a project action or a project message, then stamps a time and posts
 * them; callers create with newInstance, add fields, then call post.
 */
package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import java.time.Instant;

import org.talvovia.cms7.event.HippoEvent;

public interface ProjectEventService {

    WpmEvent newInstance(final Project project, final String user, final Enum<?> action);
    ProjectMessageEvent newInstance(final Message message);

    /**
     * Post the event
     */
    <E extends HippoEvent<E>> E post(final E event, final Instant timestamp);

}
