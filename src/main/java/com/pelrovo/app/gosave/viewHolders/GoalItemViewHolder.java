/*
 * Shows one goal as a row of title, amount and progress texts. The constructor looks up the views
 * and passes taps and long presses to OnGoalClickListener with the row's adapter position. setData
 * copies a Goal's title, formatted amount and status string into them.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnGoalClickListener;
import com.pelrovo.app.gosave.models.Goal;
import com.pelrovo.app.gosave.utils.GenaricUtils;

public class GoalItemViewHolder extends RecyclerView.ViewHolder {

    TextView tvProgress;
    TextView tvTitle;
    TextView tvAmount;

    public GoalItemViewHolder(View view, final OnGoalClickListener onGoalClickListener) {
        super(view);
        tvAmount = view.findViewById(R.id.tv_amount);
        tvTitle = view.findViewById(R.id.tv_title);
        tvProgress = view.findViewById(R.id.tv_progress);

        view.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The position is read at tap time, so it stays correct after the holder is
                // recycled or items move.
                onGoalClickListener.onClickListener(getAdapterPosition());
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onGoalClickListener.onLongClickListener(getAdapterPosition());
                // Consumes the long press so no tap is delivered after it.
                return true;
            }
        });

    }

    public void setData(Goal goal){
        tvAmount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(goal.getAmount())));
        tvProgress.setText(goal.getStatusString());
        tvTitle.setText(goal.getTitle());
    }
}
