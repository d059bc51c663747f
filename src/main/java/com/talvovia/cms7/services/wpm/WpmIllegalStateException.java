package com.talvovia.cms7.services.wpm;

import com.talvovia.repository.wpm.project.ErrorCode;

/**
 * Thrown when a project or message is not in the state an operation requires. The error code is
 * null when the constructor without one is used.
 */
public class WpmIllegalStateException extends Exception {

    private final ErrorCode errorCode;

    public WpmIllegalStateException(final String message) {
        this(message, null);
    }

    public WpmIllegalStateException(final String message, final ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
