/*
 * Shows a list of recurring allowances with two row kinds chosen by getItemViewType: type 1 for
 * entries whose is_daily is not 1, bound through WeeklyTransactionsViewHolder with a weekday
 * picker, and the default type for the rest, bound through DailyTransactionsViewHolder.
 * onCreateViewHolder picks the layout and holder from the type, and onBindViewHolder asks
 * getItemViewType again for the same position to choose its cast, so the two must keep agreeing.
 * Each row shows its reason and formatted amount, or an empty view when the reason is null.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dpro.widgets.WeekdaysPicker;
import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.RecurringAllowanceMainModel;
import com.pelrovo.app.gosave.utils.GenaricUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists recurring allowances, using one row layout for daily entries and another for all other
 * entries. The first row of each section shows its header.
 */
public class DailyTransactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used only to inflate the row layouts.
     */
    Context context;
    /**
     * Kept by reference, not copied, so a caller that changes this list must notify the adapter
     * for the rows to be rebound.
     */
    ArrayList<RecurringAllowanceMainModel.AllowanceList> dataList;

    public DailyTransactionsAdapter(Context context, ArrayList<RecurringAllowanceMainModel.AllowanceList> dataList) {
        this.context = context;
        this.dataList=dataList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType for entries whose is_daily is not 1; the holder built
        // here is the only one with a weekday picker.
        if (viewType==1){
            View view = LayoutInflater.from(context).inflate(R.layout.recurring_items_child_daily, parent, false);
            return new WeeklyTransactionsViewHolder(view);
        }else {
            View view = LayoutInflater.from(context).inflate(R.layout.recurring_items_child, parent, false);
            return new DailyTransactionsViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder casts below depend on getItemViewType returning the same type that
        // onCreateViewHolder used for this position.
        // A section starts at the first row and at a row whose type differs from the row before
        // it, whatever order the rows are bound in.
        boolean firstOfSection = position == 0 || getItemViewType(position - 1) != getItemViewType(position);
        // Example: rows with is_daily 1, 1, 0, 0 give types 0, 0, 1, 1, so positions 0 and 2 show
        // their headers and this branch handles positions 2 and 3.
        if (getItemViewType(position)==1){
            // Only the first weekly row shows the header.
            if (firstOfSection){
                ((WeeklyTransactionsViewHolder) holder).headerText.setVisibility(View.VISIBLE);
            }else {
                ((WeeklyTransactionsViewHolder) holder).headerText.setVisibility(View.GONE);
            }
            // Both branches set the visibility of representLayout and emptyView because holders
            // are recycled, and a holder last used for a row with a reason would otherwise keep
            // showing its old content.
            if(dataList.get(position).getReason()!=null){
                WeeklyTransactionsViewHolder holder1=(WeeklyTransactionsViewHolder) holder;
                holder1.title.setText(dataList.get(position).getReason());
                holder1.amount.setText(GenaricUtils.getFormatedPrice(dataList.get(position).getAmount()));
                holder1.representLayout.setVisibility(View.VISIBLE);
                holder1.emptyView.setVisibility(View.GONE);
                // The picker is filled only when a reason exists, and selected_day must then be
                // non-null because it is split without a check.
                setDataOnWeekPicker(dataList.get(position).getSelected_day(),holder1.weekdays);
            }else {
                WeeklyTransactionsViewHolder holder1=(WeeklyTransactionsViewHolder) holder;
                holder1.representLayout.setVisibility(View.GONE);
                holder1.emptyView.setVisibility(View.VISIBLE);
            }
        }else {
            if (firstOfSection){
                ((DailyTransactionsViewHolder) holder).headerText.setVisibility(View.VISIBLE);
            }else {
                ((DailyTransactionsViewHolder) holder).headerText.setVisibility(View.GONE);
            }
            if(dataList.get(position).getReason()!=null){
                DailyTransactionsViewHolder holder1=(DailyTransactionsViewHolder) holder;
                holder1.title.setText(dataList.get(position).getReason());
                holder1.amount.setText(GenaricUtils.getFormatedPrice(dataList.get(position).getAmount()));
                holder1.representLayout.setVisibility(View.VISIBLE);
                holder1.emptyView.setVisibility(View.GONE);
            }else {
                DailyTransactionsViewHolder holder1=(DailyTransactionsViewHolder) holder;
                holder1.representLayout.setVisibility(View.GONE);
                holder1.emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Character i of selected_days (Sunday first, i from 0) marks Calendar day i + 1 as selected
     * when it equals "1".
     */
    private void setDataOnWeekPicker(String selected_days, WeekdaysPicker weekdaysPicker) {
        String[] arrayDays = selected_days.split("");
        List<Integer> days=new ArrayList<>();
        if (arrayDays!=null&&arrayDays.length>0){
            for (int i=0;i<arrayDays.length;i++){
                if (arrayDays[i].equals("1")){
                    // Example: "0100010" gives days 2 and 6.
                    days.add(i + 1);
                }
            }
            // Called even when no character is "1", so the picker is given an empty list rather
            // than left with a recycled row's selection.
            weekdaysPicker.setSelectedDays(days);
        }
    }

    /**
     * Returns RecyclerView.Adapter's default type, 0, for entries whose is_daily is 1 and 1 for
     * all others; with an empty list it returns the default type without reading dataList.
     */
    @Override
    public int getItemViewType(int position) {
        if(dataList.size()>0){
            if (dataList.get(position).getIs_daily()==1){
                return super.getItemViewType(position);
            }else return 1;
        }else {
            return super.getItemViewType(position);
        }
    }
    /**
     * With an empty dataList it still reports two rows, both given the default type by
     * getItemViewType.
     */
    @Override
    public int getItemCount() {
        if (dataList.size()==0){
            return 2;
        }else {
            return dataList.size();
        }
    }


    /**
     * Looks up the row views once per holder so binding needs no lookups; representLayout is cast
     * to RelativeLayout, so the inflated layout's representLayout must stay a RelativeLayout.
     */
    public class DailyTransactionsViewHolder extends RecyclerView.ViewHolder  {

        public TextView title;
        public TextView amount;
        public TextView headerText, emptyView;
        public RelativeLayout representLayout;

        public DailyTransactionsViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            amount = (TextView) view.findViewById(R.id.amount);
            headerText = (TextView) view.findViewById(R.id.headerText);
            emptyView = (TextView) view.findViewById(R.id.emptyView);
            representLayout = (RelativeLayout) view.findViewById(R.id.representLayout);
        }

    }
    /**
     * Same caching for type 1 rows; here representLayout must be a LinearLayout and the layout
     * must contain the weekdays picker.
     */
    public class WeeklyTransactionsViewHolder extends RecyclerView.ViewHolder  {

        public TextView title;
        public TextView amount;
        public TextView headerText, emptyView;
        public WeekdaysPicker weekdays;
        public LinearLayout representLayout;

        public WeeklyTransactionsViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            amount = (TextView) view.findViewById(R.id.amount);
            headerText = (TextView) view.findViewById(R.id.headerText);
            emptyView = (TextView) view.findViewById(R.id.emptyView);
            representLayout = (LinearLayout) view.findViewById(R.id.representLayout);
            weekdays = (WeekdaysPicker) view.findViewById(R.id.weekdays);
        }

    }
}
