/*
 * Plain holder for one comment's values, filled and read only through its getters and setters; it
 * does no checking or conversion, so each field keeps whatever it was last given, and a field
 * never set stays null, or 0 for the id.
 */
package com.elmeto.ipdvhero.me;

/**
 * One comment under a video or picture: its id, the commenter's id, name and avatar, the text and
 * its date.
 */
public class CommentEntity {
    private int commentID;
    private String commenterID;
    private String name;
    private String headPath;
    private String comment;
    /**
     * Held as text just as received, not parsed, so its format is whatever the setter was given.
     */
    private String date;

    public int getCommentID() {
        return commentID;
    }

    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }

    public String getCommenterID() {
        return commenterID;
    }

    public void setCommenterID(String commenterID) {
        this.commenterID = commenterID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadPath() {
        return headPath;
    }

    public void setHeadPath(String headPath) {
        this.headPath = headPath;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
