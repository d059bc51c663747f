/*
 * Stand-in for the host repository's API: repository facts.
 */
package org.hippoecm.repository.util;

import javax.jcr.Session;

public final class RepoUtils {

    private RepoUtils() {}

    /**
     * The repository's cluster node id, or "default" when it is not clustered.
     */
    public static String getClusterNodeId(final Session session) {
        final String clusterId = session.getRepository().getDescriptor("jackrabbit.cluster.id");
        return clusterId != null ? clusterId : "default";
    }
}
