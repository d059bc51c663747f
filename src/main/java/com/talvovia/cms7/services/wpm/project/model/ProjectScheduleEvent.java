/*
 * Immutable value for one schedule boundary, either the start or the stop of a run. Jackson builds
 * it through the annotated constructor, and ProjectSchedule holds one for each end of a run.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * One moment of a project schedule: the start or the stop of a run.
 */
public class ProjectScheduleEvent {

    private final Calendar timestamp;

    /**
     * Jackson calls this constructor with the "timestamp" property. In the JSON round trip of
     * ProjectScheduleTest the value is written as epoch millis, for example 1000.
     */
    @JsonCreator
    public ProjectScheduleEvent(@JsonProperty("timestamp") Calendar timestamp) {
        this.timestamp = timestamp;
    }

    public Calendar getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Prints the timestamp as an Instant, so the text leaves out the Calendar's zone and
        // locale fields; a null timestamp prints as null.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("timestamp", this.timestamp == null ? null : this.timestamp.toInstant())
                .toString();
    }
}
