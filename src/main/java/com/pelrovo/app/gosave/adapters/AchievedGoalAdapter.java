/*
 * Binds each achieved goal to a row inflated from the achieved-goal child layout, showing its
 * formatted amount, its saving and its title. The list is kept as the same object the caller
 * passed in, so the caller's later changes to it appear only after a notify call.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.GoalDataMainModel;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.viewHolders.AchievedGoalsViewHolder;

import java.util.List;

public class AchievedGoalAdapter extends RecyclerView.Adapter<AchievedGoalsViewHolder> {

    List<GoalDataMainModel.AchievedGoals> achievedGoalsList;
    Context context;

    public AchievedGoalAdapter(Context context, List<GoalDataMainModel.AchievedGoals> goals) {
        this.achievedGoalsList = goals;
        this.context = context;
    }

    @NonNull
    @Override
    public AchievedGoalsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.goal_achieved_items_child, parent, false);
        return new AchievedGoalsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AchievedGoalsViewHolder holder, int position) {
        holder.tv_total_amount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(achievedGoalsList.get(position).getAmount())));
        // The saving shown never goes above the goal amount: with amount 100 and saving 120 the
        // row shows 100, and with saving 80 it shows 80.
        if(achievedGoalsList.get(position).getSaving() > achievedGoalsList.get(position).getAmount()){
            holder.tv_saving.setText(GenaricUtils.getFormatedPrice(Double.valueOf(achievedGoalsList.get(position).getAmount())));
        }else{
            holder.tv_saving.setText(GenaricUtils.getFormatedPrice(achievedGoalsList.get(position).getSaving()));
        }
        holder.tv_goal_title.setText(achievedGoalsList.get(position).getTitle());

    }

    @Override
    public int getItemCount() {
        // There is no null check here, so the constructor must be given a non-null list.
        return achievedGoalsList.size();
    }
}
