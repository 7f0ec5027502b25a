/*
 * Supplies goal rows from a list that starts empty and is replaced as a whole by setData, which
 * also triggers a full rebind. Every row is inflated from one layout and bound by
 * GoalItemViewHolder, which receives the shared click listener when it is created.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnGoalClickListener;
import com.pelrovo.app.gosave.models.Goal;
import com.pelrovo.app.gosave.viewHolders.GoalItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GoalAdapter extends RecyclerView.Adapter<GoalItemViewHolder> {

    Context mContext;
    List<Goal> goals;
    OnGoalClickListener onGoalClickListener;

    /**
     * goals must not be null, since getItemCount reads its size; the list is stored by reference.
     */
    public void setData(List<Goal> goals) {
        this.goals = goals;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public GoalItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_goal,parent,false);
        return new GoalItemViewHolder(view,onGoalClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull GoalItemViewHolder holder, int position) {
        holder.setData(goals.get(position));
    }

    @Override
    public int getItemCount() {
        return goals.size();
    }

    /**
     * Starting with an empty list lets the adapter be attached before data arrives, reporting zero
     * rows until setData is called.
     */
    public GoalAdapter(Context mContext, OnGoalClickListener onGoalClickListener) {
        this.mContext = mContext;
        this.onGoalClickListener = onGoalClickListener;
        goals = new ArrayList<>();
    }
}
