/*
 * Caches the views of one list row, namely the goal title, saving and total amount texts and an
 * animated horizontal progress bar, looking each up once in the constructor.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.pelrovo.app.gosave.R;

public class AchievedGoalsViewHolder extends RecyclerView.ViewHolder {

    public TextView tv_goal_title;
    public TextView tv_saving;
    public TextView tv_total_amount;
    public AnimateHorizontalProgressBar progressBar;

    public AchievedGoalsViewHolder(View itemView) {
        super(itemView);
        tv_goal_title = itemView.findViewById(R.id.tv_goal_title);
        tv_saving = itemView.findViewById(R.id.tv_saving);
        tv_total_amount = itemView.findViewById(R.id.tv_total_amount);
        // All four fields are public, so whatever binds the row sets text and progress on them
        // directly.
        progressBar = itemView.findViewById(R.id.animate_progress_bar);
    }
}
