/*
 * Holds one comment's author, time and text, filled through setters; time stays 0 until setTime is
 * called.
 */
package com.peldevo.mobile.model;

/**
 * One comment on an item. time is in Unix seconds, as the API sends it.
 */
public class Comment {
    private String username;
    private long time;
    private String content;

    public String getUsername() {
        return username;
    }

    public long getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
