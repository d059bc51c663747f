/*
 * Stand-in for the host repository's API: what the scheduler needs to store and run a job.
 */
package org.talvovia.repository.scheduling;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class RepositoryJobInfo {

    private final String name;
    final Class<? extends RepositoryJob> jobClass;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public RepositoryJobInfo(final String name, final Class<? extends RepositoryJob> jobClass) {
        this.name = name;
        this.jobClass = jobClass;
    }

    public String getName() {
        return name;
    }

    public void setAttribute(final String name, final String value) {
        attributes.put(name, value);
    }

    public String getAttribute(final String name) {
        return attributes.get(name);
    }

    /**
     * Creates the job node, by default below the root node.
     */
    public Node createNode(final Session session) throws RepositoryException {
        return session.getRootNode().addNode(name, "hipposched:repositoryjob");
    }
}
