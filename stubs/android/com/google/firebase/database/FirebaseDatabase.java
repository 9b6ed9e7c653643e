// Stand-in for the Firebase Realtime Database client (a hosted service, not rebuilt here): one
// in-memory JSON tree per process, with only the members the app calls. Writes change the tree at
// once; listeners are told on the main looper, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The tree: each inner node is a TreeMap (children in key order), each leaf a String, Long, Double or Boolean. */
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private int pushCount;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    // ---------------------------------------------------------------- the tree, used by DatabaseReference

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        Object stored = normalize(value);
        List<Object[]> before = new ArrayList<>();
        for (Registration r : registrations) {
            before.add(new Object[]{r, read(r.path)});
        }
        if (path.isEmpty()) {
            root.clear();
            if (stored instanceof Map) {
                root.putAll((Map<String, Object>) stored);
            }
        } else {
            Map<String, Object> parent = root;
            for (String key : path.subList(0, path.size() - 1)) {
                Object child = parent.get(key);
                if (!(child instanceof Map)) {
                    child = new TreeMap<String, Object>();
                    parent.put(key, child);
                }
                parent = (Map<String, Object>) child;
            }
            String last = path.get(path.size() - 1);
            if (stored == null) {
                parent.remove(last);
            } else {
                parent.put(last, stored);
            }
            prune(root);
        }
        for (Object[] b : before) {
            Registration r = (Registration) b[0];
            dispatch(r, asMap(b[1]), asMap(read(r.path)));
        }
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        dispatch(r, Collections.emptyMap(), asMap(read(path)));
    }

    synchronized void removeChildListener(List<String> path, ChildEventListener listener) {
        registrations.removeIf(r -> r.path.equals(path) && r.listener == listener);
    }

    /** A key ordered by creation time, like the real client's push ids. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        // Real push ids are 20 characters, an encoded timestamp followed by random characters.
        // This stub's keys are a dash, 13 millisecond digits and a 6-digit counter, and they still
        // sort by creation.
        return String.format("-%013d%06d", now, pushCount);
    }

    // ---------------------------------------------------------------- events

    /** Tells one child listener how its node's children changed, on the main looper. */
    private void dispatch(Registration r, Map<String, Object> before, Map<String, Object> after) {
        List<Runnable> events = new ArrayList<>();
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            String key = e.getKey();
            String prev = previous;
            DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, child(r.path, key)), e.getValue());
            if (!before.containsKey(key)) {
                events.add(() -> r.listener.onChildAdded(snapshot, prev));
            } else if (!Objects.equals(before.get(key), e.getValue())) {
                events.add(() -> r.listener.onChildChanged(snapshot, prev));
            }
            previous = key;
        }
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, child(r.path, e.getKey())), e.getValue());
                events.add(() -> r.listener.onChildRemoved(snapshot));
            }
        }
        if (!events.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> events.forEach(Runnable::run));
        }
    }

    static List<String> child(List<String> path, String key) {
        List<String> out = new ArrayList<>(path);
        out.addAll(Arrays.asList(key.split("/")));
        out.removeIf(String::isEmpty);
        return Collections.unmodifiableList(out);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /** Empty inner nodes do not exist in the real database. */
    private static boolean prune(Map<String, Object> node) {
        node.values().removeIf(v -> v instanceof Map && prune(asMap(v)));
        return node.isEmpty();
    }

    /** What may be stored: maps, strings, booleans and numbers (whole numbers as Long); null deletes. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> out = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalize(e.getValue());
                if (v != null) {
                    out.put(String.valueOf(e.getKey()), v);
                }
            }
            return out.isEmpty() ? null : out;
        }
        // The real setValue also accepts lists and plain Java objects, mapping them by their
        // getters and fields; this stub throws IllegalArgumentException for them.
        throw new IllegalArgumentException("Stand-in stores only maps, strings, booleans and numbers, not " + value.getClass().getName());
    }

    private static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> out = new TreeMap<>();
            for (Map.Entry<String, Object> e : asMap(node).entrySet()) {
                out.put(e.getKey(), copy(e.getValue()));
            }
            return out;
        }
        return node;
    }

    private static final class Registration {
        final List<String> path;
        final ChildEventListener listener;

        Registration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
