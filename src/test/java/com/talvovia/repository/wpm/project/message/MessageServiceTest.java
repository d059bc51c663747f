/*
 * Tests MessageValidator and MessageService.addMessage. The validator refuses each broken field
 * with a message naming the reason, and it accepts a text exactly at its length limit. addMessage
 * stores the message below its project at hippowpm:messages/letter/letter/identifier and posts a
 * ProjectMessageEvent. The test saves the session itself, then reads the stored node back with
 * MessageJcrUtils.readMessage and checks it field by field.
 */
package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.project.model.message.ActionStage;
import com.talvovia.cms7.services.wpm.project.model.message.Message;
import com.talvovia.cms7.services.wpm.project.model.message.MessageType;
import com.talvovia.repository.wpm.project.HostTestSupport;

import java.util.Calendar;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.jcr.Node;

import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.HippoServiceRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageServiceTest extends HostTestSupport {

    /**
     * Passes validation as built, so each fault below breaks exactly one rule.
     */
    private static Message validMessage() {
        return new Message().setType(MessageType.DOCUMENT).setProjectId("p1").setItemId("doc-1")
                .setCreatedBy("editor").setAction("addMessage").setMessage("Review");
    }

    @Test
    void invalidMessagesAreRefusedWithTheReason() throws Exception {
        // A limit of 10 characters.
        final MessageValidator validator = new MessageValidator(10);
        // Each key is text the refusal message must contain. A blank " " projectId counts as
        // missing, just as null or "" do for the other fields.
        final Map<String, UnaryOperator<Message>> faults = Map.of(
                "projectId", m -> m.setProjectId(" "),
                "messageType", m -> m.setType(null),
                "createdBy", m -> m.setCreatedBy(null),
                "action", m -> m.setAction(""),
                "length exceeds 10", m -> m.setMessage("12345678901"),
                "itemId", m -> m.setType(MessageType.CHANNEL).setItemId(null));
        faults.forEach((reason, fault) -> {
            final WpmIllegalStateException e = assertThrows(WpmIllegalStateException.class,
                    () -> validator.validateMessage(fault.apply(validMessage())));
            assertTrue(e.getMessage().contains(reason), e.getMessage());
        });

        // Exactly 10 characters passes, so the limit is inclusive.
        validator.validateMessage(validMessage().setMessage("1234567890"));
        validator.validateMessage(validMessage().setType(MessageType.PROJECT).setItemId(null));
    }

    @Test
    void addedMessageIsStoredBelowItsProjectPostedAndReadsBack() throws Exception {
        final Node projectNode = addProject("p1", "APPROVED");
        final Calendar created = Calendar.getInstance();
        final Message message = validMessage().setName("Spring banner").setCreated(created)
                .setActionStage(ActionStage.onNext).setMessageProperties(Map.of("channel", "web"));

        // addMessage does not save. The save on the next line makes the node visible to
        // firstMessage.
        HippoServiceRegistry.getService(MessageService.class).addMessage(message, session);
        session.save();

        final Node messageNode = firstMessage(projectNode);
        // The message lies two single-letter levels below hippowpm:messages, under a 36-character
        // name of hex digits and dashes.
        assertTrue(messageNode.getPath().matches(".*/p1/hippowpm:messages/[a-z]/[a-z]/[0-9a-f-]{36}"), messageNode.getPath());
        final Message read = MessageJcrUtils.readMessage(messageNode);
        // The id was never set on the input; readMessage fills it from the node identifier.
        assertEquals(messageNode.getIdentifier(), read.getId());
        // Message.toString covers only some fields, so text, creation time and properties are
        // checked one by one below.
        assertEquals(message.toString(), read.toString());
        assertEquals("Review", read.getMessage());
        assertEquals(created.getTimeInMillis(), read.getCreated().getTimeInMillis());
        assertEquals(Map.of("channel", "web"), read.getMessageProperties());

        // The first event on the bus, taken from the message's projectId, createdBy and action.
        final ProjectMessageEvent event = (ProjectMessageEvent) events.get(0);
        assertEquals("p1", event.projectId());
        assertEquals("editor", event.user());
        assertEquals("addMessage", event.action());
        assertEquals("default", event.clusterOriginatorId());
        assertEquals(ProjectMessageEvent.CATEGORY_WPM_MESSAGES, event.category());
    }
}
