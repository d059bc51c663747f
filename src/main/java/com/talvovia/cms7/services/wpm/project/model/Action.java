/*
 * Project operations as enum constants; an event's action text can be taken from a constant's
 * name(), for example "requestReview".
 */
package com.talvovia.cms7.services.wpm.project.model;

public enum Action {

    createProject,
    saveProjectFields,
    deleteProject,
    addChannel,
    updateProject,
    requestReview,
    cancelReview,
    reintegrateProject,
    restartProject,
    addMessage,
    startCampaign,
    stopCampaign,
    scheduleStartCampaign,
    scheduleStopCampaign,
}
