// Stand-in for FirebaseDatabase of the Firebase Realtime Database client, which the package
// registry does not serve. One in-memory tree shared by every reference; it can start from the
// JSON file that the system property stub.firebase.seed names.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String SEED_PROPERTY = "stub.firebase.seed";

    // Keys that are 32-bit integers come first in numeric order, then the others as strings.
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null && !ia.equals(ib)) return ia.compareTo(ib);
            if (ia != null && ib == null) return -1;
            if (ia == null && ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private final Object lock = new Object();
    // null, a leaf (String, Number, Boolean) or a TreeMap node that is never empty.
    private Object root;

    private FirebaseDatabase(String seedFile) {
        if (seedFile != null) {
            try {
                String json = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
                root = toTree(new JSONObject(json));
            } catch (IOException | JSONException e) {
                throw new DatabaseException("Cannot read the seed file " + seedFile + ": " + e.getMessage());
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            // The Firebase client needs an initialised FirebaseApp and gets its data from its
            // server; here only the seed file, if one is named, fills the tree.
            instance = new FirebaseDatabase(System.getProperty(SEED_PROPERTY));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    Object read(List<String> path) {
        synchronized (lock) {
            return copy(childOf(root, path));
        }
    }

    void write(List<String> path, Object value) {
        Object tree = toTree(value);
        synchronized (lock) {
            root = put(root, path, 0, tree);
        }
    }

    static Object childOf(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof TreeMap)) return null;
            node = ((TreeMap<?, ?>) node).get(key);
        }
        return node;
    }

    // Copies nodes into plain maps in key order, leaves as they are.
    static Object toPlain(Object node) {
        if (!(node instanceof TreeMap)) return node;
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : asNode(node).entrySet()) {
            map.put(e.getKey(), toPlain(e.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> asNode(Object node) {
        return (TreeMap<String, Object>) node;
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        if (!(node instanceof TreeMap) && value == null) return node;
        TreeMap<String, Object> map = node instanceof TreeMap ? asNode(node) : new TreeMap<String, Object>(KEY_ORDER);
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : asNode(node).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    private static Object toTree(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        // Numbers keep the type they were written with, so an Integer reads back as an Integer,
        // where the Firebase client gives back Long for whole numbers and Double for others.
        if (value instanceof String || value instanceof Boolean || value instanceof Number) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putChild(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(map, String.valueOf(i), list.get(i));
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                putChild(map, key, object.opt(key));
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                putChild(map, String.valueOf(i), array.opt(i));
            }
        } else {
            // The Firebase client maps other objects through their getters and public fields; here
            // any type but maps, lists, JSON values, strings, numbers and booleans throws.
            throw new DatabaseException("Cannot store a value of type " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(TreeMap<String, Object> map, String key, Object value) {
        DatabaseReference.checkKey(key);
        Object child = toTree(value);
        if (child != null) map.put(key, child);
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11 || (key.length() > 1 && key.charAt(0) == '0')) return null;
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
