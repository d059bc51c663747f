/*
 * Stand-in for the host repository's API: document helpers.
 */
package org.hippoecm.repository.util;

import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public final class DocumentUtils {

    private DocumentUtils() {}

    /**
     * The hippo:handle node with the identifier, or empty when there is none.
     */
    public static Optional<Node> getHandle(final String handleId, final Session session) {
        try {
            final Node node = session.getNodeByIdentifier(handleId);
            return node.isNodeType("hippo:handle") ? Optional.of(node) : Optional.empty();
        } catch (RepositoryException e) {
            return Optional.empty();
        }
    }

    public static Optional<String> getDisplayName(final Node node) {
        try {
            return Optional.of(node.getName());
        } catch (RepositoryException e) {
            return Optional.empty();
        }
    }
}
