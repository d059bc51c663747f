/*
 * Stand-in for the host repository's API: the bus that events are posted on.
 */
package org.talvovia.cms7.services.eventbus;

public interface HippoEventBus {

    void post(Object event);
}
