/*
 * Tests how a project's run history is kept. Merging a RUNNING project, once its observation event
 * arrives, deletes the pending stopCampaign job node and records stoppedRunningAt.
 * getHistoricSchedules pairs the multi-valued startedRunningAt and stoppedRunningAt properties by
 * index into one ProjectSchedule per run. A ProjectSchedule survives a Jackson round trip, but one
 * without a stop is refused.
 */
package com.talvovia.repository.wpm.project;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;
import com.talvovia.cms7.services.wpm.project.model.ProjectSchedule;
import com.talvovia.repository.wpm.project.schedule.CampaignRepositoryJobInfo;

import java.util.Calendar;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.Value;

import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.repository.scheduling.RepositoryScheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProjectScheduleTest extends HostTestSupport {

    /**
     * Builds a Calendar at an exact epoch millisecond, so the assertions can compare
     * getTimeInMillis values.
     */
    private static Calendar at(final long millis) {
        return new Calendar.Builder().setInstant(millis).build();
    }

    @Test
    void mergingARunningProjectDeletesItsStopJobAndWritesTheHistory() throws Exception {
        final Node projectNode = addProject("p1", "RUNNING");
        // The current run began at 1000 ms. Merging must carry this value into the history as the
        // run's start.
        projectNode.setProperty("hippowpm:startRunningAt", at(1000));
        // A pending stopCampaign job at 5000 ms. Its job node under the project is named after the
        // action, and the merge must remove it.
        HippoServiceRegistry.getService(RepositoryScheduler.class).scheduleJob(new CampaignRepositoryJobInfo(
                projectNode.getIdentifier(), "p1", "stopCampaign", "editor"), at(5000));

        ProjectJcrUtils.setState("MERGED", projectNode);
        session.save();

        // The merge is handled by observation on another thread after the save, so the test polls
        // instead of asserting right away.
        waitFor(() -> !projectNode.hasNode("stopCampaign") && projectNode.hasProperty("hippowpm:stoppedRunningAt"));
        final List<ProjectSchedule> history = ProjectScheduleJcrUtils.getHistoricSchedules(projectNode);
        assertEquals(1, history.size());
        // The single history entry starts at the 1000 ms of startRunningAt.
        assertEquals(1000, history.get(0).getStart().getTimestamp().getTimeInMillis());
    }

    @Test
    void historicSchedulesHaveOneEntryPerRunAndReadBackFromJson() throws Exception {
        final Node projectNode = addProject("p1", "APPROVED");
        // Index i of startedRunningAt pairs with index i of stoppedRunningAt. Here that gives the
        // two runs 1000 to 2000 and 3000 to 4000 ms.
        final Value[] started = {session.getValueFactory().createValue(at(1000)), session.getValueFactory().createValue(at(3000))};
        final Value[] stopped = {session.getValueFactory().createValue(at(2000)), session.getValueFactory().createValue(at(4000))};
        projectNode.setProperty("hippowpm:startedRunningAt", started);
        projectNode.setProperty("hippowpm:stoppedRunningAt", stopped);

        final List<ProjectSchedule> history = ProjectScheduleJcrUtils.getHistoricSchedules(projectNode);

        assertEquals(2, history.size());
        assertEquals(3000, history.get(1).getStart().getTimestamp().getTimeInMillis());
        assertEquals(4000, history.get(1).getStop().getTimestamp().getTimeInMillis());
        final ObjectMapper mapper = new ObjectMapper();
        // Writes the first run as JSON and reads it back, and checks that start and stop keep
        // their millis.
        final ProjectSchedule read = mapper.readValue(mapper.writeValueAsString(history.get(0)), ProjectSchedule.class);
        assertEquals(1000, read.getStart().getTimestamp().getTimeInMillis());
        assertEquals(2000, read.getStop().getTimestamp().getTimeInMillis());
        // The JSON has a start but no stop. Jackson reports an exception thrown while building the
        // object as ValueInstantiationException.
        assertThrows(ValueInstantiationException.class,
                () -> mapper.readValue("{\"start\":{\"timestamp\":1000}}", ProjectSchedule.class));
    }
}
