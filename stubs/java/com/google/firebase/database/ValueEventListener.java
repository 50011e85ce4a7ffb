// Stand-in for ValueEventListener of the Firebase Realtime Database client, which the package
// registry does not serve.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
