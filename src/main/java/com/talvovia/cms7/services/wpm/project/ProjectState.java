package com.talvovia.cms7.services.wpm.project;

/**
 * State of a project, stored by name() in hippowpm:state. A scheduled campaign moves an APPROVED
 * project through START_RUNNING to RUNNING, and back through STOP_RUNNING to APPROVED.
 */
public enum ProjectState {
    APPROVED,
    START_RUNNING,
    RUNNING,
    STOP_RUNNING,
    MERGED
}
