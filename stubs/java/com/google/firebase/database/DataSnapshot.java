// Stand-in for DataSnapshot of the Firebase Realtime Database client, which the package registry
// does not serve. A copy of the value at one location, taken when a listener is called.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.childOf(value, DatabaseReference.parsePath(path)));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.childOf(value, DatabaseReference.parsePath(path)) != null;
    }

    public Object getValue() {
        return FirebaseDatabase.toPlain(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof TreeMap) {
            for (Map.Entry<String, Object> e : FirebaseDatabase.asNode(value).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof TreeMap ? FirebaseDatabase.asNode(value).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
