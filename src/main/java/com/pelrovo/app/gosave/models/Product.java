package com.pelrovo.app.gosave.models;

import java.io.Serializable;

/**
 * A product of the goal catalogue. Gson fills it from the items of "products"; it is passed to
 * AddGoalFragment as a Serializable argument.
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
