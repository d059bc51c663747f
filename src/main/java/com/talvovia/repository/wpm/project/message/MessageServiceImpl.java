package com.talvovia.repository.wpm.project.message;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;
import com.talvovia.cms7.services.wpm.project.model.message.Message;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Messages are stored in a JCR hierarchy underneath their respective project.
 */
public class MessageServiceImpl implements MessageService {

    private final RandomPathGenerator randomPathGenerator;
    private final MessageEventService messageEventService;
    private final String clusterId;

    /**
     * Package private version with a given path generator
     */
    MessageServiceImpl(final RandomPathGenerator randomPathGenerator,
                              final MessageEventService messageEventService,
                              final String clusterId) {
        this.randomPathGenerator = randomPathGenerator;
        this.messageEventService = messageEventService;
        this.clusterId = clusterId;
    }

    /**
     * Public constructor using the default random path generator
     */
    public MessageServiceImpl(final MessageEventService messageEventService, final String clusterId) {
        this(new RandomPathGenerator(), messageEventService, clusterId);
    }

    /**
     * {@inheritDoc}
     *
     * Places message nodes under a random path of lowercase letters, followed by a UUID,
     * and posts a {@link ProjectMessageEvent} afterwards.
     */
    @Override
    public void addMessage(final Message message, final Session session) {
        try {
            // The two random letters spread messages over up to 26 × 26 = 676 folders below
            // hippowpm:messages, and the UUID suffix keeps each path distinct. Input is written as
            // given; nothing here validates it.
            final Node messageNode = MessageJcrUtils.createMessageNode(message.getProjectId(), randomPathGenerator.get(), session);
            MessageJcrUtils.writeMessage(messageNode, message);
            // The event is posted right after the transient write, before any save by the caller.
            // It carries user, action, project and cluster node, but no message text or id.
            messageEventService.post(new ProjectMessageEvent()
                    .user(message.getCreatedBy())
                    .action(message.getAction())
                    .clusterOriginatorId(clusterId)
                    .projectId(message.getProjectId())
                    .timestamp(System.currentTimeMillis()));
        } catch (RepositoryException e) {
            // If creating or writing the node fails, no event is posted.
            throw new WpmWorkflowException(e);
        }
    }

}
