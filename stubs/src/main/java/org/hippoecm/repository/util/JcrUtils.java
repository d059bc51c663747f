/*
 * Stand-in for the host repository's API: JCR helpers, handed on to Jackrabbit's JcrUtils.
 */
package org.hippoecm.repository.util;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public final class JcrUtils {

    private JcrUtils() {}

    public static String getStringProperty(final Node node, final String relPath, final String defaultValue) throws RepositoryException {
        return org.apache.jackrabbit.commons.JcrUtils.getStringProperty(node, relPath, defaultValue);
    }

    public static Calendar getDateProperty(final Node node, final String relPath, final Calendar defaultValue) throws RepositoryException {
        return org.apache.jackrabbit.commons.JcrUtils.getDateProperty(node, relPath, defaultValue);
    }

    public static Node getNodeIfExists(final Node node, final String relPath) throws RepositoryException {
        return org.apache.jackrabbit.commons.JcrUtils.getNodeIfExists(node, relPath);
    }
}
