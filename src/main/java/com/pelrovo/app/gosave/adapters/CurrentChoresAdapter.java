/*
 * Shows the current chores. Each row is filled by the holder's setData. The chore click listener
 * is passed to every new holder, so a tap on a row reaches that listener. The list starts empty
 * and setData replaces it.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnChoreClickListener;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.viewHolders.CurrentChoresViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CurrentChoresAdapter extends RecyclerView.Adapter<CurrentChoresViewHolder> {

    private List<Chore> chores;
    private OnChoreClickListener onChoreClickListener;
    private Context mContext;

    /**
     * Keeps the given list by reference and redraws every row. Passing null gives an empty list
     * instead of an error.
     */
    public void setData(List<Chore> chores) {
        this.chores = chores;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CurrentChoresViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.list_item_current_chore, parent, false);
        return new CurrentChoresViewHolder(itemView, onChoreClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull CurrentChoresViewHolder holder, int position) {
        holder.setData(chores.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return chores == null ? 0 : chores.size();
    }

    public CurrentChoresAdapter(Context context, OnChoreClickListener onChoreClickListener1) {
        mContext = context;
        onChoreClickListener = onChoreClickListener1;
        chores = new ArrayList<>();
    }
}
