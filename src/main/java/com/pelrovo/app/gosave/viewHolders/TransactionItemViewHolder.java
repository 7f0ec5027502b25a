/*
 * Caches a transaction row's title, amount and date text views, found once at construction. They
 * are public, so the adapter sets their text directly on each bind.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.Allowance;

public class TransactionItemViewHolder extends RecyclerView.ViewHolder {

    public TextView transactionTitle, amount, dateTextView;

    public TransactionItemViewHolder(View itemView) {
        super(itemView);
        amount = (TextView) itemView.findViewById(R.id.amount);
        dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
        transactionTitle = (TextView) itemView.findViewById(R.id.transactionTitle);


    }

    public void setDate(Allowance allowance) {
    }
}
