package com.pelrovo.app.gosave.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A kid's chores. Gson fills it from the whole body of the chores listing with status "all": the
 * current chores and the done ones waiting for verification.
 */
public class ChoresMainModel {

    private List<ChoresList> chores;
    @SerializedName("completed_chores")
    private List<CompletedChores> completedChores;

    public List<ChoresList> getChores() {
        return chores;
    }

    public List<CompletedChores> getCompletedChores() {
        return completedChores;
    }

    public static class ChoresList {

        private int id;
        private String title;
        private double amount;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public double getAmount() {
            return amount;
        }
    }

    /**
     * A done chore waiting for verification; its row has the same fields as a current one.
     */
    public static class CompletedChores extends ChoresList {
    }
}
