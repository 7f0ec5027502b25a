package com.pelrovo.app.gosave.models;

import java.util.List;

/**
 * A kid's goals. Gson fills it from the whole body of the goals response: the current goal (may be
 * null) and the achieved ones.
 */
public class GoalDataMainModel {

    private CurrentGoal current_goal;
    private List<AchievedGoals> achieved_goals;

    public CurrentGoal getCurrent_goal() {
        return current_goal;
    }

    public List<AchievedGoals> getAchieved_goals() {
        return achieved_goals;
    }

    public static class CurrentGoal {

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

    public static class AchievedGoals {

        private String title;
        private double amount;
        private double saving;

        public String getTitle() {
            return title;
        }

        public double getAmount() {
            return amount;
        }

        public double getSaving() {
            return saving;
        }
    }
}
