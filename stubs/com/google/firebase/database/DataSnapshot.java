// Stand-in for the Firebase Realtime Database client: a copy of one node of the in-memory tree.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            last = part;
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(last, node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (valueType.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Number && valueType == Long.class) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number && valueType == Integer.class) {
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        // The real client fills a bean class from a stored map; here any other class throws.
        throw new IllegalStateException("No se puede convertir " + value.getClass().getName()
                + " a " + valueType.getName());
    }
}
