/*
 * Looks up a row's title and amount text views once, at construction, so the adapter can fill them
 * on every bind without searching the view tree again.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;

public class ChoresMainViewHolder extends RecyclerView.ViewHolder {

    public TextView title, amount;

    public ChoresMainViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
        amount = (TextView) itemView.findViewById(R.id.amount);
    }
}
