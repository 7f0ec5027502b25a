/*
 * Caches a row's amount and title text views and its choreLayout container, found once in the
 * constructor.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;

public class ChoresViewHolder extends RecyclerView.ViewHolder {
    public TextView amount,title;
    public RelativeLayout choreLayout;

    public ChoresViewHolder(View itemView) {
        super(itemView);
        amount = (TextView) itemView.findViewById(R.id.amount);
        title = (TextView) itemView.findViewById(R.id.title);
        // The container is exposed so binding code can reach the whole row as well as its texts.
        choreLayout = (RelativeLayout) itemView.findViewById(R.id.choreLayout);
    }
}
