/*
 * Lists chores in verification rows. Each bind hands the holder the chore together with
 * selectedPosition, and the holder decides how the row looks from those two values.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.viewHolders.VerifyChoreViewHolder;

import java.util.List;

public class ChoreVerificationAdapter extends RecyclerView.Adapter<VerifyChoreViewHolder> {

    List<Chore> chores;
    Context mContext;
    RecyclerView recyclerView;
    /**
     * The value -1 means no row is selected. This class never reassigns it, so every bind passes
     * -1.
     */
    private int selectedPosition = -1;

    public ChoreVerificationAdapter(Context context, RecyclerView mRecyclerView, List<Chore> chores) {
        this.chores = chores;
        mContext = context;
        recyclerView = mRecyclerView;
    }

    /**
     * Replaces the list by reference and redraws every row. The new list must not be null, because
     * getItemCount calls size on it without a check.
     */
    public void setData(List<Chore> chores) {
        this.chores = chores;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VerifyChoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item_verify_chores, parent, false);
        return new VerifyChoreViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull VerifyChoreViewHolder holder, int position) {
      holder.setData(chores.get(position), selectedPosition);
    }

    @Override
    public int getItemCount() {
        return chores.size();
    }

}
