/*
 * Single callback that ProjectEventListener calls once for each delivered batch of repository
 * events.
 */
package com.talvovia.repository.wpm.project;

public interface Invalidatable {
    void invalidate();
}
