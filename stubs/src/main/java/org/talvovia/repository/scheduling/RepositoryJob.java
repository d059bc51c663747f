/*
 * Stand-in for the host repository's API: a job that the repository scheduler runs.
 */
package org.talvovia.repository.scheduling;

public interface RepositoryJob {

    void execute(RepositoryJobExecutionContext context);
}
