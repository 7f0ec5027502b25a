package com.pelrovo.app.gosave.models;

/**
 * The signed-in parent. The server's "user" object is stored as it came and read back as this
 * class, so the field names are the server's keys.
 */
public class User {

    private String username;
    private String email;
    private String first_name;
    private String last_name;
    private String relation_to_child;
    private String known_to_child_as;
    private String image;
    private String facebook_id;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getRelation_to_child() {
        return relation_to_child;
    }

    public void setRelation_to_child(String relation_to_child) {
        this.relation_to_child = relation_to_child;
    }

    public String getKnown_to_child_as() {
        return known_to_child_as;
    }

    public void setKnown_to_child_as(String known_to_child_as) {
        this.known_to_child_as = known_to_child_as;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Null or empty for an account made with email and password.
     */
    public String getFacebook_id() {
        return facebook_id;
    }
}
