// Stand-in for the Firebase Realtime Database client: a path in the in-memory tree of this process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static int pushCounter;

    private final FirebaseDatabase database;
    private final String[] segments;

    DatabaseReference(FirebaseDatabase database, String[] segments) {
        this.database = database;
        this.segments = segments;
    }

    public DatabaseReference child(String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(segments));
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (part.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Ruta no válida (no puede contener '.', '#', '$', '[' o ']'): " + path);
            }
            parts.add(part);
        }
        return new DatabaseReference(database, parts.toArray(new String[0]));
    }

    /** A child with a new unique key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return new DatabaseReference(database, append(segments, newPushKey()));
    }

    public String getKey() {
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    /**
     * Returns void where the real client returns a Task, and the write goes straight into the
     * in-memory tree before this returns.
     */
    public void setValue(Object value) {
        Object stored = toTreeValue(value);
        synchronized (database.root) {
            if (stored == null || (stored instanceof Map && ((Map<?, ?>) stored).isEmpty())) {
                remove();
            } else if (segments.length == 0) {
                if (!(stored instanceof Map)) {
                    throw new IllegalArgumentException("La raíz solo puede guardar un mapa");
                }
                database.root.clear();
                database.root.putAll(castMap(stored));
            } else {
                Map<String, Object> node = database.root;
                for (int i = 0; i < segments.length - 1; i++) {
                    Object next = node.get(segments[i]);
                    if (!(next instanceof Map)) {
                        next = new LinkedHashMap<String, Object>();
                        node.put(segments[i], next);
                    }
                    node = castMap(next);
                }
                node.put(segments[segments.length - 1], stored);
            }
        }
    }

    /**
     * Also returns void, where the real client returns a Task.
     */
    public void removeValue() {
        synchronized (database.root) {
            remove();
        }
    }

    /** Delivers one snapshot of this path on the main looper. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object copy;
                synchronized (database.root) {
                    copy = deepCopy(valueAt());
                }
                listener.onDataChange(new DataSnapshot(getKey(), copy));
            }
        });
    }

    // Removes this node and then every parent left empty, as the real tree keeps no empty nodes.
    private void remove() {
        if (segments.length == 0) {
            database.root.clear();
            return;
        }
        List<Map<String, Object>> path = new ArrayList<>();
        Map<String, Object> node = database.root;
        for (int i = 0; i < segments.length - 1; i++) {
            path.add(node);
            Object next = node.get(segments[i]);
            if (!(next instanceof Map)) return;
            node = castMap(next);
        }
        node.remove(segments[segments.length - 1]);
        for (int i = segments.length - 2; i >= 0 && node.isEmpty(); i--) {
            Map<String, Object> parent = path.get(i);
            parent.remove(segments[i]);
            node = parent;
        }
    }

    private Object valueAt() {
        Object node = database.root;
        for (String part : segments) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(part) : null;
        }
        if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) {
            return null;
        }
        return node;
    }

    // Strings, numbers and booleans as they are; maps entry by entry; any other object as a map
    // of its public getters (getX()/isX() -> "x"). Null values are left out.
    private static Object toTreeValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            // Numbers keep their own boxed type, so an Integer that is written reads back as an
            // Integer from getValue(Object.class). The real client hands back whole numbers as
            // Long.
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toTreeValue(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map;
        }
        // Only public getters are read, while the real client's mapper also takes public fields
        // and honours annotations such as @Exclude.
        for (Method m : value.getClass().getMethods()) {
            if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class) continue;
            String name = m.getName();
            String prop;
            if (name.startsWith("get") && name.length() > 3) {
                prop = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                prop = name.substring(2);
            } else {
                continue;
            }
            prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
            try {
                Object v = toTreeValue(m.invoke(value));
                if (v != null) map.put(prop, v);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No se puede leer " + name + " de " + value.getClass().getName(), e);
            }
        }
        return map;
    }

    private static Object deepCopy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : castMap(node).entrySet()) {
            copy.put(e.getKey(), deepCopy(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static String[] append(String[] a, String last) {
        String[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = last;
        return r;
    }

    // 8 characters of time, 4 of a counter (keeps the order within one millisecond), 8 random ones.
    private static synchronized String newPushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            pushCounter++;
        } else {
            lastPushTime = now;
            pushCounter = 0;
        }
        char[] key = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        int c = pushCounter;
        for (int i = 11; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt(c % 64);
            c /= 64;
        }
        for (int i = 12; i < 20; i++) {
            key[i] = PUSH_CHARS.charAt(RANDOM.nextInt(64));
        }
        return new String(key);
    }
}
