/*
 * Stand-in for the host repository's API: the repository scheduler. A job is a
 * hipposched:repositoryjob node with its class, its attributes and a default trigger; it runs when
 * runJob is called, as the host's scheduler would run it at its trigger time.
 */
package org.talvovia.repository.scheduling;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

public class RepositoryScheduler {

    private final Session session;

    public RepositoryScheduler(final Session session) {
        this.session = session;
    }

    /**
     * Stores the job through jobInfo.createNode with a default trigger at startTime, and returns
     * the job node's identifier.
     */
    public String scheduleJob(final RepositoryJobInfo jobInfo, final Calendar startTime) throws RepositoryException {
        synchronized (session) {
            final Node jobNode = jobInfo.createNode(session);
            jobNode.setProperty("hipposched:repositoryJobClass", jobInfo.jobClass.getName());
            jobNode.setProperty("hipposched:attributeNames", jobInfo.attributes.keySet().toArray(new String[0]));
            jobNode.setProperty("hipposched:attributeValues", jobInfo.attributes.values().toArray(new String[0]));
            final Node trigger = jobNode.addNode("hipposched:triggers", "hipposched:triggers")
                    .addNode("default", "hipposched:trigger");
            trigger.setProperty("hipposched:startTime", startTime);
            trigger.setProperty("hipposched:enabled", true);
            session.save();
            return jobNode.getIdentifier();
        }
    }

    /**
     * Runs the job unless its trigger is disabled: a new instance of its class gets the job's
     * attributes.
     */
    public void runJob(final String jobId) throws RepositoryException, ReflectiveOperationException {
        final Map<String, String> attributes = new LinkedHashMap<>();
        final String jobClassName;
        synchronized (session) {
            final Node jobNode = session.getNodeByIdentifier(jobId);
            if (!jobNode.getProperty("hipposched:triggers/default/hipposched:enabled").getBoolean()) {
                return;
            }
            final Value[] names = jobNode.getProperty("hipposched:attributeNames").getValues();
            final Value[] values = jobNode.getProperty("hipposched:attributeValues").getValues();
            for (int i = 0; i < names.length; i++) {
                attributes.put(names[i].getString(), values[i].getString());
            }
            jobClassName = jobNode.getProperty("hipposched:repositoryJobClass").getString();
        }
        final RepositoryJob job = Class.forName(jobClassName).asSubclass(RepositoryJob.class)
                .getConstructor().newInstance();
        job.execute(new RepositoryJobExecutionContext(session, attributes));
    }

    public void deleteJob(final String jobId) throws RepositoryException {
        synchronized (session) {
            session.getNodeByIdentifier(jobId).remove();
            session.save();
        }
    }
}
