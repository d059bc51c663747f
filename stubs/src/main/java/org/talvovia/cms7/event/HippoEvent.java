/*
 * Stand-in for the host repository's API: an event as a map of attributes.
 */
package org.talvovia.cms7.event;

import java.util.HashMap;
import java.util.Map;

public class HippoEvent<T extends HippoEvent<T>> {

    private final Map<String, Object> attributes = new HashMap<>();

    public HippoEvent(final String application) {
        set("application", application);
    }

    public HippoEvent(final HippoEvent<?> event) {
        attributes.putAll(event.attributes);
    }

    public Object get(final String key) {
        return attributes.get(key);
    }

    @SuppressWarnings("unchecked")
    public T set(final String key, final Object value) {
        attributes.put(key, value);
        return (T) this;
    }

    public String category() {
        return (String) get("category");
    }

    public T category(final String category) {
        return set("category", category);
    }

    public String action() {
        return (String) get("action");
    }

    public T action(final String action) {
        return set("action", action);
    }

    public String user() {
        return (String) get("user");
    }

    public T user(final String user) {
        return set("user", user);
    }

    public Long timestamp() {
        return (Long) get("timestamp");
    }

    public T timestamp(final long timestamp) {
        return set("timestamp", timestamp);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
