/*
 * Holds a user's name, id, sid, avatar and email. The constructor sets all five once, and there
 * are no setters.
 */
package es.zentarix.dixmax.android.models;

public class User {
    private String name, id, sid, avatar, email;

    /**
     * Parameters arrive in the order name, id, sid, avatar, email.
     */
    public User(String n, String i, String s, String a, String e){
        this.name = n;
        this.id = i;
        this.sid = s;
        this.avatar = a;
        this.email = e;
    }

    public String getName(){
        return this.name;
    }

    public String getEmail(){
        return this.email;
    }

    public String getId(){
        return this.id;
    }

    public String getSid(){
        return this.sid;
    }

    public String getAvatar(){
        return this.avatar;
    }
}
