// Stand-in for DatabaseError of the Firebase Realtime Database client, which the package registry
// does not serve. The in-memory database never cancels a read, so nothing makes one.
package com.google.firebase.database;

public class DatabaseError {
}
