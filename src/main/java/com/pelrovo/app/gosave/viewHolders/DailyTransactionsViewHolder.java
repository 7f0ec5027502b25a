/*
 * Caches one row's title and amount text views and a WeekdaysPicker, looked up once in the
 * constructor, so the adapter can fill the texts and the day selection on each bind.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dpro.widgets.WeekdaysPicker;
import com.pelrovo.app.gosave.R;

public class DailyTransactionsViewHolder extends RecyclerView.ViewHolder {
    public TextView title, amount;
    public WeekdaysPicker weekdays;

    public DailyTransactionsViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
        amount = (TextView) itemView.findViewById(R.id.amount);
        weekdays = (WeekdaysPicker) itemView.findViewById(R.id.weekdays);
    }
}
