/*
 * HomeActivity parses the dashboard body into this model and stores it in
 * MainStorageUtils.selectedKidData. Fields match JSON keys by name, and keys missing from the body
 * leave objects null and numbers zero.
 */
package com.pelrovo.app.gosave.models;

import java.util.List;

/**
 * The selected kid's dashboard. Gson fills it from the whole body of the dashboard response: the
 * kid, its current chores, its current goal (may be null) and its totals.
 */
public class KidProfileMain {

    /**
     * Compared by id with the requested kid before it replaces the stored selected kid.
     */
    private Kid kid;
    private List<Chores> chores;
    /**
     * Typed as the nested Goal below, which shadows models.Goal here, so it holds only title,
     * amount, saving and image.
     */
    private Goal goal;
    private Total total;

    public Kid getKid() {
        return kid;
    }

    public List<Chores> getChores() {
        return chores;
    }

    public Goal getGoal() {
        return goal;
    }

    public Total getTotal() {
        return total;
    }

    /**
     * Only each chore's title and amount are read; no id is kept, so these rows cannot address a
     * chore.
     */
    public static class Chores {

        private String title;
        private double amount;

        public String getTitle() {
            return title;
        }

        public double getAmount() {
            return amount;
        }
    }

    public static class Goal {

        private String title;
        private double amount;
        private double saving;
        private String image;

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
    }

    public static class Total {

        /**
         * A double, while the two counts below are whole numbers.
         */
        private double total_savings;
        private int total_chores_done;
        private int total_goals_completed;

        public double getTotal_savings() {
            return total_savings;
        }

        public int getTotal_chores_done() {
            return total_chores_done;
        }

        public int getTotal_goals_completed() {
            return total_goals_completed;
        }
    }
}
