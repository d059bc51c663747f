package com.talvovia.cms7.services.wpm.project.model.message;

/*
Stage of an item action that is reported on
 */
public enum ActionStage {
    /**
     * Renaming a constant changes its name() and the strings valueOf() accepts.
     */
    onNext,
    onError,
    onCompleted
}
