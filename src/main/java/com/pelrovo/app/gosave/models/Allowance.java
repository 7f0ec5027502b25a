package com.pelrovo.app.gosave.models;

/**
 * One allowance transaction of a kid. Gson fills it from the items of "allowance" (transactions);
 * the title sent with an allowance comes back as "reason".
 */
public class Allowance {

    private String reason;
    private double amount;
    private String created_at;

    public String getReason() {
        return reason;
    }

    public double getAmount() {
        return amount;
    }

    public String getCreated_at() {
        return created_at;
    }
}
