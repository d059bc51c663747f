/*
 * Keeps a project's run history on its node: while running, the start is held in one
 * start-running-at property, and on stop it is moved into a multi-valued started list while the
 * stop time is appended to a parallel stopped list. getHistoricSchedules pairs the two lists by
 * index into ProjectSchedule objects. All writes are pending session changes and nothing here
 * saves.
 */
package com.talvovia.repository.wpm.project;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.model.ProjectSchedule;
import com.talvovia.cms7.services.wpm.project.model.ProjectScheduleEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_STARTED_RUNNING_AT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_START_RUNNING_AT;
import static com.talvovia.repository.wpm.project.ProjectJCRConstants.PROJECT_PROPERTY_STOPPED_RUNNING_AT;

public class ProjectScheduleJcrUtils {


    /**
     * Writes the model's start time; a null start is passed to setProperty, which removes the
     * property in JCR.
     */
    public static void started(final Project project, final Node projectNode) throws RepositoryException {
        projectNode.setProperty(PROJECT_PROPERTY_START_RUNNING_AT, project.getStartRunningFrom());
    }

    public static void stopped(final Project project, final Node projectNode) throws RepositoryException {
        stopped(project.getStopRunningAfter(), projectNode);
    }

    /**
     * Requires the start-running-at property, since getProperty throws when it is missing. The
     * start is moved before the stop is appended so both lists grow together. For example, started
     * [s1] and stopped [t1] become [s1, s2] and [t1, t2].
     */
    public static void stopped(final Calendar timestamp, final Node projectNode) throws RepositoryException {
        final Property startedProperty = projectNode.getProperty(PROJECT_PROPERTY_START_RUNNING_AT);
        // migrate start timestamp from single property to a multi value property
        addValue(projectNode, startedProperty.getValue(), PROJECT_PROPERTY_STARTED_RUNNING_AT);
        // remove the prop
        startedProperty.remove();

        final Value stopped = projectNode.getSession().getValueFactory().createValue(timestamp);
        addValue(projectNode, stopped, PROJECT_PROPERTY_STOPPED_RUNNING_AT);
    }

    /**
     * Rewrites the whole property with one value appended. A missing property starts from an empty
     * array, and writing a Value array makes the property multi-valued.
     */
    private static void addValue(final Node projectNode, final Value value, final String property) throws RepositoryException {
        final Value[] historicValues = getHistoricValues(projectNode, property);
        final Value[] updatedValues = Stream.concat(Stream.of(historicValues), Stream.of(value)).toArray(Value[]::new);
        projectNode.setProperty(property, updatedValues);
    }

    /**
     * The number of schedules follows the started list; extra entries in the stopped list are not
     * read.
     */
    public static List<ProjectSchedule> getHistoricSchedules(final Node projectNode) throws RepositoryException {
        final Value[] startedAt = getHistoricValues(projectNode, PROJECT_PROPERTY_STARTED_RUNNING_AT);
        final Value[] stoppedAt = getHistoricValues(projectNode, PROJECT_PROPERTY_STOPPED_RUNNING_AT);
        final List<ProjectSchedule> projectSchedules = new ArrayList<>(startedAt.length);
        for (int i = 0; i < startedAt.length; i++) {
            // scheduled and stopped are multi props, but essentially belong together. Just assume
            // the same length and pick element i
            projectSchedules.add(new ProjectSchedule(
                    new ProjectScheduleEvent(startedAt[i].getDate()),
                    new ProjectScheduleEvent(stoppedAt[i].getDate())
            ));

        }
        return projectSchedules;
    }

    /**
     * A missing property gives an empty array, so callers can iterate or append without a presence
     * check.
     */
    private static Value[] getHistoricValues(final Node projectNode, final String historicPropertyName) throws RepositoryException {
        return projectNode.hasProperty(historicPropertyName) ? projectNode.getProperty(historicPropertyName).getValues() : new Value[0];
    }

}
