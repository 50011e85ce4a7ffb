// Stand-in for DatabaseReference of the Firebase Realtime Database client, which the package
// registry does not serve. A path into the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseReference {

    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static int pushCount;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(parsePath(pathString));
        return new DatabaseReference(database, Collections.unmodifiableList(childPath));
    }

    public DatabaseReference push() {
        return child(newPushKey());
    }

    /**
     * Writes at once and returns nothing, where the Firebase client's setValue returns a Task.
     */
    public void setValue(Object value) {
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(DatabaseReference.this, database.read(path)));
            }
        });
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    static List<String> parsePath(String pathString) {
        List<String> keys = new ArrayList<>();
        for (String key : pathString.split("/")) {
            if (key.isEmpty()) continue;
            checkKey(key);
            keys.add(key);
        }
        return keys;
    }

    /**
     * Only these five characters are refused; the Firebase client also refuses ASCII control
     * characters in a key.
     */
    static void checkKey(String key) {
        for (char c : key.toCharArray()) {
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']') {
                throw new DatabaseException("Invalid key \"" + key + "\": keys cannot contain '.', '#', '$', '[' or ']'");
            }
        }
    }

    // Eight characters of the time in ms, four of a counter within the same ms, eight random ones:
    // keys sort in the order they were made.
    private static synchronized String newPushKey() {
        // The Firebase client instead fills twelve random characters and increments them within
        // one millisecond; this keeps a separate four-character counter.
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        appendDigits(key, now, 8);
        appendDigits(key, pushCount, 4);
        for (int i = 0; i < 8; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    private static void appendDigits(StringBuilder key, long value, int digits) {
        for (int i = digits - 1; i >= 0; i--) {
            key.append(KEY_CHARS.charAt((int) ((value >>> (6 * i)) & 63)));
        }
    }
}
