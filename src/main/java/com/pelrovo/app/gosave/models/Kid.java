package com.pelrovo.app.gosave.models;

/**
 * A parent's kid. Gson fills it from a "kid" object, and it is stored with Gson as the selected
 * kid, so every field survives that round trip.
 */
public class Kid {

    private int id;
    private String first_name;
    private String last_name;
    private String nickname;
    private String gender;
    private String image;
    private double savings;
    private Goal goal;

    /**
     * A primitive int, so putExtra("kid_id", getId()) stores an int extra.
     */
    public int getId() {
        return id;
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

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getImage() {
        return image;
    }

    public double getSavings() {
        return savings;
    }

    public void setSavings(double savings) {
        this.savings = savings;
    }

    public Goal getGoal() {
        return goal;
    }
}
