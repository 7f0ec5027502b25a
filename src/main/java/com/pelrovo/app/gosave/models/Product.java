package com.pelrovo.app.gosave.models;

import java.io.Serializable;

/**
 * Stands in for the app's own Product model, missing from the first commit; written from its
 * callers. Gson fills it from the items of "products"; it is passed to AddGoalFragment as a
 * Serializable argument.
 */
public class Product implements Serializable {

    private String name;
    private String brand;
    private String color;
    /**
     * Whole units: the price formatters it goes to take an int.
     */
    private int price;
    private String image;

    public String getName() {
        return name;
    }

    public String getBrand() {
        return brand;
    }

    public String getColor() {
        return color;
    }

    public int getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }
}
