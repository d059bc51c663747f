package com.talvovia.repository.wpm.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.talvovia.repository.HostRepository;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the stand-in host, which loads the module, for every test; the events posted on its bus
 * are collected in {@link #events}.
 */
public abstract class HostTestSupport {

    protected final List<Object> events = new CopyOnWriteArrayList<>();
    protected HostRepository host;
    protected Session session;

    @BeforeEach
    void startHost() throws Exception {
        host = new HostRepository(events::add);
        session = host.login();
    }

    @AfterEach
    void stopHost() throws Exception {
        if (host != null) {
            session.logout();
            host.close();
        }
    }

    protected Node addProject(final String id, final String state) throws RepositoryException {
        final Node projectNode = ProjectJcrUtils.getProjectsRoot(session).addNode(id, "hippowpm:project");
        ProjectJcrUtils.setName("Project " + id, projectNode);
        ProjectJcrUtils.setState(state, projectNode);
        ProjectJcrUtils.setBusinessKey("key-" + id, projectNode);
        ProjectJcrUtils.setModified("editor", projectNode);
        session.save();
        return projectNode;
    }

    /**
     * A handle on the given branches, with its variant.
     */
    protected Node addDocument(final String name, final String... branches) throws RepositoryException {
        final Node handle = session.getRootNode().addNode(name, "hippo:handle");
        handle.addMixin("hippo:versionInfo");
        handle.setProperty("hippo:branches", branches);
        handle.addNode(name);
        session.save();
        return handle;
    }

    /**
     * The first message stored below the project, at hippowpm:messages/x/y/uuid.
     */
    protected static Node firstMessage(final Node projectNode) throws RepositoryException {
        return projectNode.getNode("hippowpm:messages").getNodes().nextNode().getNodes().nextNode()
                .getNodes().nextNode();
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Observation events arrive on another thread after a save: polls for up to ten seconds.
     */
    protected static void waitFor(final Condition condition) throws Exception {
        final long giveUpAt = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < giveUpAt, "condition not met in time");
            Thread.sleep(20);
        }
    }
}
