package com.talvovia.cms7.services.wpm;

/**
 * Unchecked wrapper for a failed repository or workflow operation; the cause says what failed.
 */
public class WpmWorkflowException extends RuntimeException {

    public WpmWorkflowException(final Throwable cause) {
        super(cause);
    }
}
