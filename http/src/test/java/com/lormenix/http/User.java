package com.lormenix.http;

/** The entity that the tests send and receive. */
public class User {
    public int id;
    public String name;

    public User() {
    }

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
