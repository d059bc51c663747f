package com.talvovia.repository.wpm.project;

/**
 * Reason codes carried by ProjectException next to a project id and message. Renaming, removing or
 * reordering constants changes the name() and ordinal() values that others see. Some codes
 * describe related conditions. ACTION_NOT_ALLOWED is about the user and
 * ACTION_NOT_ALLOWED_FOR_STATE about the project state. INVALID_INTERVAL and
 * SCHEDULED_START_NOT_BEFORE_SCHEDULED_STOP both concern schedule order.
 */
public enum ErrorCode {
    /**
     * Action not allowed for current user
     */
    ACTION_NOT_ALLOWED,
    /**
     * Action not allowed for current state
     */
    ACTION_NOT_ALLOWED_FOR_STATE,
    /**
     * Transition not allowed for current user
     */
    TRANSITION_NOT_ALLOWED,
    /**
     * Project not found
     */
    PROJECT_NOT_FOUND,
    /**
     * Project was modified during retrieval of request
     */
    PROJECT_CHANGED,
    /**
     * Action not allowed for current state
     */
    PROJECT_INVALID_STATE,
    /**
     * Name is too long
     */
    PROJECT_NAME_TOO_LONG,
    /**
     * Name is too short
     */
    PROJECT_NAME_TOO_SHORT,
    /**
     * Description is too long
     */
    PROJECT_DESCRIPTION_TOO_LONG,
    /**
     * Item was already rejected
     */
    ITEM_ALREADY_REJECTED,
    /**
     * Item was already approved
     */
    ITEM_ALREADY_APPROVED,
    /**
     * Item was not rejected
     */
    ITEM_NOT_REJECTED,
    /**
     * Workflow is empty
     */
    PROJECT_WORKFLOW_EMPTY,
    /**
     * Not all channels or all documents exist in workflow
     */
    CHANNELS_OR_DOCUMENTS_MISSING,
    /**
     * Documents are being edited
     */
    DOCUMENTS_ARE_BEING_EDITED,
    /**
     * Channel has pending changes
     */
    CHANNEL_PENDING_CHANGES,
    /**
     * Channel is pending deletion
     */
    CHANNEL_PENDING_DELETION,
    /**
     * Channel not found in available channel information
     */
    CHANNEL_NOT_FOUND,
    /**
     * Channel could not be locked
     */
    CHANNEL_LOCK_FAILED,
    /**
     * Channel could not be unlocked
     */
    CHANNEL_UNLOCK_FAILED,
    /**
     * Channel could not be deleted
     */
    CHANNEL_DELETE_FAILED,
    /**
     * Not all channels exists in workflow
     */
    CHANNELS_MISSING,
    /**
     * No upstream channels modified
     */
    NO_UPSTREAM_CHANNELS_MODIFIED,
    /**
     * Document not found in available document information
     */
    DOCUMENT_NOT_FOUND,
    /**
     * Document already associated with a project
     */
    DOCUMENT_ALREADY_ASSOCIATED,
    /**
     * Document is not yet associated with a project
     */
    DOCUMENT_NOT_ASSOCIATED,
    /**
     * Not all documents exists in workflow
     */
    DOCUMENTS_MISSING,
    /**
     * There was an error, please, see logs for details
     */
    EXTERNAL_PROCESS_FAILED,
    /**
     * Unexpected internal wpm state, please, see logs for details
     */
    INTERNAL_SERVER_ERROR,

    /**
     * Scheduled interval is invalid: stop must be after start
     */
    INVALID_INTERVAL,

    /**
     * Scheduled campaign is running
     */
    RUNNING,

    /**
     * Scheduled campaign is not running
     */
    NOT_RUNNING,

    /**
     * Branch could not be deleted
     */
    DOCUMENT_BRANCH_DELETE_FAILED,
    /**
     * Branch could not be deleted
     */
    CHANNEL_OR_DOCUMENT_BRANCH_DELETE_FAILED,
    /**
     * Start campaign time not now or in future
     */
    SCHEDULED_START_NOT_NOW_OR_FUTURE,
    /**
     * Stop campaign time not now or in future
     */
    SCHEDULED_STOP_NOT_NOW_OR_FUTURE,
    /**
     * Start campaign time not before stop campaign time
     */
    SCHEDULED_START_NOT_BEFORE_SCHEDULED_STOP,
    /**
     * Start is not in the past
     */
    START_NOT_IN_PAST
}
