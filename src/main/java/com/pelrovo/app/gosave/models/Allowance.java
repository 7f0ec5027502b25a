package com.pelrovo.app.gosave.models;

/**
 * Stands in for the app's own Allowance model, missing from the first commit; written from its
 * callers. Gson fills it from the items of "allowance" (transactions); the title sent with an
 * allowance comes back as "reason".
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
