package com.pelrovo.app.gosave.models;

/**
 * A kid's goal. Gson fills it from the items of "goals" and from a kid's "goal".
 */
public class Goal {

    private int id;
    private String title;
    private double amount;
    private double saving;
    private String image;
    private String statusString;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getAmount() {
        return amount;
    }

    public double getSaving() {
        return saving;
    }

    public String getImage() {
        return image;
    }

    public String getStatusString() {
        return statusString;
    }
}
