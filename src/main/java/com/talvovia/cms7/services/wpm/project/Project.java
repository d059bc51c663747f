/*
 * Plain mutable model of one project. ProjectJcrUtils.loadProject fills it from a hippowpm:project
 * node, and setDescriptiveProperties and setProperties write it back; the tests round-trip name,
 * description, state, external id and both JSON results this way. No field is validated or
 * defaulted, so any getter returns null until its setter is called. Calendars are held and
 * returned by reference. A caller that changes a returned Calendar therefore changes the model
 * itself, and the stale-modification test depends on that.
 */
package com.talvovia.cms7.services.wpm.project;

import java.util.Calendar;

/**
 * Project model, read from a hippowpm:project node by ProjectJcrUtils.loadProject.
 */
public class Project {

    private String id;
    private String name;
    /**
     * Kept as the enum, while the node stores its name() in hippowpm:state.
     * ProjectServiceModuleTest shows a node whose stored state matches no constant is left out of
     * the served projects.
     */
    private ProjectState state;
    private String description;
    private String externalId;
    private String lastModifiedBy;
    /**
     * ProjectJcrUtils.checkModification compares this with the node's value. A copy moved back by
     * 1 ms is refused with ErrorCode.PROJECT_CHANGED, and a freshly loaded one passes.
     */
    private Calendar lastModifiedAt;
    /**
     * Read back from the node by loadProject. In ProjectJcrUtilsTest the model's value stays null,
     * yet the loaded project still has "key-p1" from addProject, so the two writers left it in
     * place.
     */
    private String businessKey;
    /**
     * Held as an opaque string, for example {"merged":1}; nothing here parses it.
     */
    private String jsonReintegrationResult;
    private String jsonUpdateResult;
    /**
     * After a startCampaign job runs, the node's start-running-from time equals the time the job
     * was scheduled for, not the time the job ran.
     */
    private Calendar startRunningFrom;
    private Calendar stopRunningAfter;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public ProjectState getState() {
        return state;
    }

    public void setState(final ProjectState state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(final String externalId) {
        this.externalId = externalId;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(final String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Calendar getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setLastModifiedAt(final Calendar lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(final String businessKey) {
        this.businessKey = businessKey;
    }

    public String getJsonReintegrationResult() {
        return jsonReintegrationResult;
    }

    public void setJsonReintegrationResult(final String jsonReintegrationResult) {
        this.jsonReintegrationResult = jsonReintegrationResult;
    }

    public String getJsonUpdateResult() {
        return jsonUpdateResult;
    }

    public void setJsonUpdateResult(final String jsonUpdateResult) {
        this.jsonUpdateResult = jsonUpdateResult;
    }

    public Calendar getStartRunningFrom() {
        return startRunningFrom;
    }

    public void setStartRunningFrom(final Calendar startRunningFrom) {
        this.startRunningFrom = startRunningFrom;
    }

    public Calendar getStopRunningAfter() {
        return stopRunningAfter;
    }

    public void setStopRunningAfter(final Calendar stopRunningAfter) {
        this.stopRunningAfter = stopRunningAfter;
    }
}
