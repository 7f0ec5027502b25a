/*
 * Binds one chore row. The constructor looks up the title and amount views and forwards taps and
 * long presses to the given OnChoreClickListener with the row's adapter position. setData then
 * fills both texts from a Chore, formatting the amount through GenaricUtils.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnChoreClickListener;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.utils.GenaricUtils;

public class CurrentChoresViewHolder extends RecyclerView.ViewHolder {

    TextView tvTitle, tvAmount;

    public CurrentChoresViewHolder(View view, final OnChoreClickListener onChoreClickListener) {
        super(view);
        tvAmount = view.findViewById(R.id.tv_amount);
        tvTitle = view.findViewById(R.id.tv_title);

        //Click listener to handle view click
        view.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at construction, so it
                // follows the row after recycling or moves. It can be RecyclerView.NO_POSITION
                // while the adapter is updating.
                onChoreClickListener.onClickListener(getAdapterPosition());
            }
        });

        //On long click listener to handle view long click
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onChoreClickListener.onLongClickListener(getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;
            }
        });

    }

    //Setter
    public void setData(Chore chore) {
        tvAmount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(chore.getAmount())));
        tvTitle.setText(chore.getTitle());
    }
}
