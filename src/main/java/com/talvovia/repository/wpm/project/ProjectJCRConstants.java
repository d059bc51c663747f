/*
 * Repository paths, node type names, property names and role names for projects, shared as
 * interface constants. ProjectEventListener uses the projects root path and both primary types to
 * choose which changes to observe.
 */
package com.talvovia.repository.wpm.project;

public interface ProjectJCRConstants {

    /**
     * Absolute path of the projects container; the listener watches every node beneath it.
     */
    String PROJECTS_ROOT = "/hippowpm:hippowpm/hippowpm:projects";
    String PROJECTS_PRIMARY_TYPE = "hippowpm:projects";
    String PROJECT_PRIMARY_TYPE = "hippowpm:project";

    String PROJECT_PROPERTY_NAME = "hippowpm:name";
    String PROJECT_PROPERTY_STATE = "hippowpm:state";
    String PROJECT_PROPERTY_DESCRIPTION = "hippowpm:description";

    String STATUS_DELEGATED_MIXIN = "hippowpm:statusdelegated";

    String PROJECT_PROPERTY_EXTERNAL_ID = "hippowpm:externalid";

    String PROJECT_PROPERTY_LAST_MODIFICATION_DATE = "hippowpm:lastModificationDate";
    String PROJECT_PROPERTY_LAST_MODIFIED_BY = "hippowpm:lastModifiedBy";

    String PROJECT_PROPERTY_BUSINESS_KEY = "hippowpm:businessKey";

    String PROJECT_PROPERTY_JSON_UPDATE_RESULT = "hippowpm:jsonUpdateResult";
    String PROJECT_PROPERTY_JSON_REINTEGRATION_RESULT = "hippowpm:jsonReintegrationResult";

    /**
     * These two names and the startedRunningAt/stoppedRunningAt pair below are distinct
     * properties, so values stored under one pair never appear under the other.
     */
    String PROJECT_PROPERTY_START_RUNNING_AT = "hippowpm:startRunningAt";
    String PROJECT_PROPERTY_STOP_RUNNING_AT = "hippowpm:stopRunningAt";

    String PROJECT_PROPERTY_STARTED_RUNNING_AT = "hippowpm:startedRunningAt";
    String PROJECT_PROPERTY_STOPPED_RUNNING_AT = "hippowpm:stoppedRunningAt";

    /**
     * Plain child node names, without the hippowpm prefix used by the properties above.
     */
    String PROJECT_NODE_START_CAMPAIGN = "startCampaign";
    String PROJECT_NODE_STOP_CAMPAIGN = "stopCampaign";

    String PROJECTS_MANAGER_ADMIN_ROLE = "ProjectsManagerAdmin";
    String PROJECTS_WEBMASTER_ROLE = "ProjectsWebmaster";

    /**
     * Mixin of a document that is a project item
     */
    @Deprecated
    String MIXIN_PROJECT_ITEM = "hippowpm:projectitem";

    /**
     * The property of {@code MIXIN_PROJECT_ITEM} that points to a specific project
     */
    @Deprecated
    String PROPERTY_PROJECT_ID = "hippowpm:projectid";

    /**
     * Relative path, with no leading slash, from a node through its triggers/default child to the
     * hipposched:startTime property.
     */
    String HIPPOSCHED_TRIGGERS_DEFAULT_HIPPOSCHED_START_TIME = "hipposched:triggers/default/hipposched:startTime";
}
