/*
 * Stand-in for the host repository's API: Jackrabbit's NodeIterable under the host's name.
 */
package org.hippoecm.repository.util;

import javax.jcr.NodeIterator;

public class NodeIterable extends org.apache.jackrabbit.commons.iterator.NodeIterable {

    public NodeIterable(final NodeIterator iterator) {
        super(iterator);
    }
}
