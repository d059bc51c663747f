/*
 * Runs scheduled campaign jobs at once through RepositoryScheduler.runJob and checks what they
 * leave behind. startCampaign runs an APPROVED project: it publishes the branch documents, writes
 * a system message, posts a message event and then a WpmEvent, and deletes its job. On a project
 * in another state, startCampaign only disables its trigger. A job waits while the project lock is
 * held. stopCampaign returns a RUNNING project to APPROVED and moves the open start time into the
 * history.
 */
package com.talvovia.repository.wpm.project.schedule;

import com.talvovia.cms7.services.wpm.wpm.observation.WpmEvent;
import com.talvovia.repository.wpm.project.HostTestSupport;
import com.talvovia.repository.wpm.project.ProjectJcrUtils;
import com.talvovia.repository.wpm.project.message.ProjectMessageEvent;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockResource;
import org.talvovia.repository.scheduling.RepositoryScheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScheduleCampaignJobTest extends HostTestSupport {

    /**
     * START and STOP are 86,400,000 ms, 24 hours, apart.
     */
    private static final Calendar START = new Calendar.Builder().setInstant(1_800_000_000_000L).build();
    private static final Calendar STOP = new Calendar.Builder().setInstant(1_800_086_400_000L).build();

    /**
     * The job info carries the project node's identifier, the node name as project id, the action
     * and the user. The returned job id is what runJob takes.
     */
    private String schedule(final Node projectNode, final String action, final Calendar at) throws RepositoryException {
        final CampaignRepositoryJobInfo jobInfo = new CampaignRepositoryJobInfo(projectNode.getIdentifier(),
                projectNode.getName(), action, "editor");
        return HippoServiceRegistry.getService(RepositoryScheduler.class).scheduleJob(jobInfo, at);
    }

    /**
     * Runs the job at once in the test thread, whatever its scheduled time.
     */
    private void run(final String jobId) throws Exception {
        HippoServiceRegistry.getService(RepositoryScheduler.class).runJob(jobId);
    }

    /**
     * The variant is the handle's child of the same name.
     */
    private String variantState(final Node handle) throws RepositoryException {
        return handle.getNode(handle.getName()).getProperty("hippo:state").getString();
    }

    @Test
    void startCampaignRunsAnApprovedProjectAndDeletesItsJob() throws Exception {
        final Node projectNode = addProject("p1", "APPROVED");
        final Node first = addDocument("first", "p1");
        final Node second = addDocument("second", "p1");
        final String jobId = schedule(projectNode, "startCampaign", START);

        run(jobId);

        // The project reads RUNNING right after the job.
        assertEquals("RUNNING", ProjectJcrUtils.getState(projectNode));
        assertEquals("published", variantState(first));
        assertEquals("published", variantState(second));
        // The run's start is the job's scheduled START, not the moment runJob was called.
        assertEquals(START.getTimeInMillis(), ProjectJcrUtils.getStartRunningFrom(projectNode).getTimeInMillis());
        // The job node, named after the action, is gone after a successful run.
        assertFalse(projectNode.hasNode("startCampaign"));
        final Node message = firstMessage(projectNode);
        assertTrue(message.getProperty("hippowpm:systemMessage").getBoolean());
        assertEquals("startCampaign", message.getProperty("hippowpm:action").getString());
        // The message event is posted before the WpmEvent for the action.
        assertInstanceOf(ProjectMessageEvent.class, events.get(0));
        final WpmEvent event = (WpmEvent) events.get(1);
        assertEquals("startCampaign", event.action());
        assertEquals("p1", event.projectId());
    }

    @Test
    void startCampaignOnAProjectInAnotherStateOnlyDisablesTheTrigger() throws Exception {
        final Node projectNode = addProject("p1", "MERGED");
        final Node document = addDocument("first", "p1");
        final String jobId = schedule(projectNode, "startCampaign", START);

        run(jobId);

        assertEquals("MERGED", ProjectJcrUtils.getState(projectNode));
        // For a MERGED project the job node stays but its default trigger is disabled. Nothing is
        // published, no start time or message is written, and no event is posted.
        assertFalse(projectNode.getNode("startCampaign/hipposched:triggers/default").getProperty("hipposched:enabled").getBoolean());
        assertFalse(document.getNode("first").hasProperty("hippo:state"));
        assertFalse(projectNode.hasProperty("hippowpm:startRunningAt"));
        assertFalse(projectNode.hasNode("hippowpm:messages"));
        assertTrue(events.isEmpty());
    }

    @Test
    void startCampaignWaitsForTheProjectLock() throws Exception {
        final Node projectNode = addProject("p1", "APPROVED");
        final String jobId = schedule(projectNode, "startCampaign", START);
        // The lock key is the project id, p1.
        final LockResource lock = HippoServiceRegistry.getService(LockManager.class).tryLock("p1");
        // Releases the lock after 500 ms on another thread, so runJob must block at least that
        // long.
        final Thread holder = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            lock.close();
        });
        final long started = System.currentTimeMillis();
        holder.start();

        run(jobId);

        // At least 500 ms elapsed, so runJob waited for the lock and then still ran the project.
        assertTrue(System.currentTimeMillis() - started >= 500);
        assertEquals("RUNNING", ProjectJcrUtils.getState(projectNode));
    }

    @Test
    void stopCampaignReturnsARunningProjectToApprovedAndRecordsTheRun() throws Exception {
        final Node projectNode = addProject("p1", "RUNNING");
        // The open run began at START; stopping must close it.
        projectNode.setProperty("hippowpm:startRunningAt", START);
        final Node document = addDocument("first", "p1");
        final String jobId = schedule(projectNode, "stopCampaign", STOP);

        run(jobId);

        assertEquals("APPROVED", ProjectJcrUtils.getState(projectNode));
        assertEquals("unpublished", variantState(document));
        // The open start time is removed and appended to startedRunningAt, and stoppedRunningAt
        // gets STOP, the scheduled time, at the same index 0.
        assertFalse(projectNode.hasProperty("hippowpm:startRunningAt"));
        assertEquals(START.getTimeInMillis(), projectNode.getProperty("hippowpm:startedRunningAt").getValues()[0].getDate().getTimeInMillis());
        assertEquals(STOP.getTimeInMillis(), projectNode.getProperty("hippowpm:stoppedRunningAt").getValues()[0].getDate().getTimeInMillis());
        assertFalse(projectNode.hasNode("stopCampaign"));
        // The second posted event is the WpmEvent for the stop action.
        assertEquals("stopCampaign", ((WpmEvent) events.get(1)).action());
    }
}
