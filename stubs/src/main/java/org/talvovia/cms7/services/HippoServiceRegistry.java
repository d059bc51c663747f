/*
 * Stand-in for the host repository's API: the registry through which modules find each other's
 * services.
 */
package org.talvovia.cms7.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HippoServiceRegistry {

    /**
     * One registration per type of a register call; unregister removes the one of its type.
     */
    private record Registration(Object service, Class<?> type) {}

    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private HippoServiceRegistry() {}

    public static void register(final Object service, final Class<?> type, final Class<?>... moreTypes) {
        registrations.add(new Registration(service, type));
        for (final Class<?> moreType : moreTypes) {
            registrations.add(new Registration(service, moreType));
        }
    }

    public static void unregister(final Object service, final Class<?> type) {
        registrations.removeIf(r -> r.service() == service && r.type() == type);
    }

    /**
     * The first service registered under the type, or null when there is none.
     */
    public static <T> T getService(final Class<T> type) {
        for (final Registration registration : registrations) {
            if (registration.type() == type) {
                return type.cast(registration.service());
            }
        }
        return null;
    }
}
