/*
 * Caches the views of one goal card: an image, title, saving and total amount texts, an animated
 * progress bar and the rounded container. All are public fields filled once here, so the adapter
 * binds them directly.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daasuu.ahp.AnimateHorizontalProgressBar;
import com.github.florent37.shapeofview.shapes.RoundRectView;
import com.pelrovo.app.gosave.R;

public class GoalMainScreenViewHolder extends RecyclerView.ViewHolder {

    public TextView tv_goal_title;
    public TextView tv_saving;
    public TextView tv_total_amount;
    public ImageView goalImage;
    public RoundRectView goalItemLayout;
    public AnimateHorizontalProgressBar progressBar;

    public GoalMainScreenViewHolder(View itemView) {
        super(itemView);
        goalImage = itemView.findViewById(R.id.goalImage);
        tv_goal_title = itemView.findViewById(R.id.tv_goal_title);
        tv_saving = itemView.findViewById(R.id.tv_saving);
        tv_total_amount = itemView.findViewById(R.id.tv_total_amount);
        progressBar = itemView.findViewById(R.id.animate_progress_bar);
        // The cast is checked at runtime, so a view of another type under goalItemLayout makes the
        // constructor throw ClassCastException.
        goalItemLayout = (RoundRectView) itemView.findViewById(R.id.goalItemLayout);

    }
}
