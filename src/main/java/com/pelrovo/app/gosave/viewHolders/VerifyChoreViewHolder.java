/*
 * Shows a chore row with its title, formatted amount and a check box. setData fills the texts and
 * sets the check box from the selected index passed in by the adapter.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.utils.GenaricUtils;

public class VerifyChoreViewHolder extends RecyclerView.ViewHolder {

    CheckBox checkBox;
    TextView tvAmount, tvTitle;

    public VerifyChoreViewHolder(View view) {
        super(view);
        tvAmount = view.findViewById(R.id.tv_amount);
        tvTitle = view.findViewById(R.id.tv_title);
        checkBox = view.findViewById(R.id.checkBox);
    }

    public void setData(Chore chore, int selctedIndex){
        tvAmount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(chore.getAmount())));
        tvTitle.setText(chore.getTitle());

        // Only the row whose adapter position equals selctedIndex is checked; every other row is
        // unchecked explicitly, so a recycled holder drops an earlier check. For example,
        // selctedIndex 2 checks only the third row.
        if(selctedIndex == getAdapterPosition()){
            checkBox.setChecked(true);
        }else{
            checkBox.setChecked(false);
        }
    }
}
