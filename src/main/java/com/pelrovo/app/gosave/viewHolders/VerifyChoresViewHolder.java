/*
 * Caches a row's title and amount text views and the selectionRadio check box, each looked up once
 * in the constructor, so the adapter can fill the texts and set the check state on each bind.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;

public class VerifyChoresViewHolder extends RecyclerView.ViewHolder {

    public TextView title, amount;
    public CheckBox selectionRadio;

    public VerifyChoresViewHolder(View itemView) {
        super(itemView);
        selectionRadio = (CheckBox) itemView.findViewById(R.id.selectionRadio);
        title = (TextView) itemView.findViewById(R.id.title);
        amount = (TextView) itemView.findViewById(R.id.amount);
    }

}
