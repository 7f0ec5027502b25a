package com.pelrovo.app.gosave.models;

import java.io.Serializable;

/**
 * A chore given to a kid, or a suggested title and amount. Gson fills it from the items of "chores"
 * and "suggestions"; it is passed between fragments as a Serializable argument.
 */
public class Chore implements Serializable {

    private int id;
    private String title;
    private double amount;
    private String image;

    public Chore() {
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getAmount() {
        return amount;
    }

    public String getImage() {
        return image;
    }

    // The suggestions drop-down shows and fills in an item as its toString.
    @Override
    public String toString() {
        return title;
    }
}
