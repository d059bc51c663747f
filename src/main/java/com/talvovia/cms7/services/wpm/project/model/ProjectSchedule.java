/*
 * Holds a project's start and stop schedule events as an immutable pair that Jackson builds
 * through the annotated constructor from the "start" and "stop" JSON properties.
 */
package com.talvovia.cms7.services.wpm.project.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ProjectSchedule {

    private final ProjectScheduleEvent start;
    private final ProjectScheduleEvent stop;

    @JsonCreator
    public ProjectSchedule(
            @JsonProperty("start") ProjectScheduleEvent start,
            @JsonProperty("stop") ProjectScheduleEvent stop) {
        // Both events are required, so JSON missing either property fails with a
        // NullPointerException instead of producing a half-filled schedule.
        Objects.requireNonNull(start);
        Objects.requireNonNull(stop);
        this.start = start;
        this.stop = stop;
    }

    public ProjectScheduleEvent getStart() {
        return start;
    }

    public ProjectScheduleEvent getStop() {
        return stop;
    }

    @Override
    public String toString() {
        // Short prefix style yields text like ProjectSchedule[start=...,stop=...], with each event
        // printed by its own toString.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("start", this.start)
                .append("stop", this.stop)
                .toString();
    }
}
