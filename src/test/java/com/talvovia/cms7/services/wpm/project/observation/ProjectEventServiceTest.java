/*
 * Checks that ProjectEventService builds events from a project or a message and posts them on the
 * host's bus. A project event takes its timestamp from the Instant given to post, while its
 * action, user, id and business key come from newInstance. A message event takes its user from
 * createdBy and its action and project id from the message. Both kinds carry the cluster
 * originator "default".
 */
package com.talvovia.cms7.services.wpm.project.observation;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.model.Action;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.HostTestSupport;
import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.HippoServiceRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ProjectEventServiceTest extends HostTestSupport {

    @Test
    void eventsCarryTheProjectAndArePostedWithTheirTimestamp() throws Exception {
        final ProjectEventService service = HippoServiceRegistry.getService(ProjectEventService.class);
        final Project project = new Project();
        project.setId("p1");
        project.setBusinessKey("SALE-1");

        // Builds the event only; nothing is on the bus until post is called.
        final WpmEvent event = service.newInstance(project, "editor", Action.requestReview);
        // post returns the event it was given, and it is the only object the bus listener in
        // HostTestSupport collects.
        assertSame(event, service.post(event, Instant.ofEpochSecond(1)));
        assertEquals(List.of(event), events);
        // Instant.ofEpochSecond(1) is stored as epoch millis: 1 s becomes 1000.
        assertEquals(1000L, event.timestamp());
        assertEquals("requestReview", event.action());
        assertEquals("editor", event.user());
        assertEquals("p1", event.projectId());
        assertEquals("SALE-1", event.projectBusinessKey());
        assertEquals("default", event.clusterOriginatorId());
        assertEquals(WpmEvent.CATEGORY_ITEMS, event.category());

        // The Message overload returns a ProjectMessageEvent instead. Its user comes from
        // createdBy, not from a separate argument.
        final ProjectMessageEvent messageEvent = service.newInstance(
                new Message().setProjectId("p1").setCreatedBy("reviewer").setAction("addMessage"));
        assertEquals("reviewer", messageEvent.user());
        assertEquals("addMessage", messageEvent.action());
        assertEquals("p1", messageEvent.projectId());
        assertEquals("default", messageEvent.clusterOriginatorId());
    }
}
