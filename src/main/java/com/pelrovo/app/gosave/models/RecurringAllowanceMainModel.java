package com.pelrovo.app.gosave.models;

import java.util.List;

/**
 * A kid's recurring allowances. Gson fills it from the whole body of the recurring allowances list.
 */
public class RecurringAllowanceMainModel {

    private List<AllowanceList> allowance;

    public List<AllowanceList> getAllowance() {
        return allowance;
    }

    /**
     * Also built by hand as a section placeholder row, which carries only is_daily (reason null).
     */
    public static class AllowanceList {

        /**
         * The title sent with the allowance comes back as "reason".
         */
        private String reason;
        private double amount;
        /**
         * Seven "0"/"1" characters, Sunday first: the schedule that was sent.
         */
        private String selected_day;
        /**
         * 1 for a daily allowance, anything else for a weekly one.
         */
        private int is_daily;

        public AllowanceList() {
        }

        public String getReason() {
            return reason;
        }

        public double getAmount() {
            return amount;
        }

        public String getSelected_day() {
            return selected_day;
        }

        public int getIs_daily() {
            return is_daily;
        }

        public void setIs_daily(int is_daily) {
            this.is_daily = is_daily;
        }
    }
}
