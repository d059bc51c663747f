/*
 * Enumerates the kinds a project message can be tagged with.
 */
package com.talvovia.cms7.services.wpm.project.model.message;

public enum MessageType {
    CHANNEL,
    DOCUMENT,
    PROJECT
}
