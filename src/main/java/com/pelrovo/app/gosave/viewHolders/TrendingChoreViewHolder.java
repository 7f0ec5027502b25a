package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnChoreClickListener;
import com.pelrovo.app.gosave.models.Chore;

public class TrendingChoreViewHolder extends RecyclerView.ViewHolder {

    TextView tvTitle;
    CheckBox cbSelect;
    OnChoreClickListener onChoreClickListener;

    public TrendingChoreViewHolder(View view, OnChoreClickListener onChoreClickListener) {
        super(view);
        tvTitle = view.findViewById(R.id.tv_title);
        cbSelect = view.findViewById(R.id.checkBox);
        this.onChoreClickListener = onChoreClickListener;
    }

    public void setData(Chore chore, int selectedPos){
        tvTitle.setText(chore.getTitle());
        // Only the row at selectedPos is checked. Every other row is cleared, so a recycled holder
        // does not keep a stale check. The previous row's listener is removed first, so setting
        // the check reports nothing.
        cbSelect.setOnCheckedChangeListener(null);
        if(selectedPos == getAdapterPosition()){
            cbSelect.setChecked(true);
        }else{
            cbSelect.setChecked(false);
        }

        // A new listener replaces the previous one on each bind. It reports the position read at
        // toggle time together with the new checked state.
        cbSelect.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onChoreClickListener.onCheckChangeListener( getAdapterPosition(),isChecked );
            }
        });
    }
}
