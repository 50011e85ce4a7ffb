// Stand-in for DatabaseException of the Firebase Realtime Database client, which the package
// registry does not serve. Thrown for a path key the database does not accept.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
