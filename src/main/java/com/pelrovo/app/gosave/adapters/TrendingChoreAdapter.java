/*
 * Shows chores, and each row's holder is told which position is currently selected. setData and
 * setSelectedChore both post notifyDataSetChanged to the RecyclerView's message queue instead of
 * calling it directly. The refresh therefore runs later on the view's thread, outside any layout
 * or scroll pass that may be in progress.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnChoreClickListener;
import com.pelrovo.app.gosave.models.Chore;
import com.pelrovo.app.gosave.viewHolders.TrendingChoreViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TrendingChoreAdapter extends RecyclerView.Adapter<TrendingChoreViewHolder> {

    Context mContext;
    /**
     * Starts empty, so getItemCount returns 0 until setData is called.
     */
    List<Chore> chores = new ArrayList<>();
    OnChoreClickListener onChoreClickListener;
    /**
     * -1 means no chore is selected, since no real position is negative.
     */
    private int selectedPosition = -1;
    RecyclerView recyclerView;


    public TrendingChoreAdapter(Context mContext, OnChoreClickListener onChoreClickListener, RecyclerView recyclerView) {
        this.mContext = mContext;
        this.onChoreClickListener = onChoreClickListener;
        this.recyclerView=recyclerView;
    }

    public void setData(List<Chore> chores) {
        this.chores = chores;

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public TrendingChoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_trending_chores, parent, false);
        return new TrendingChoreViewHolder(view, onChoreClickListener);
    }

    @Override
    public void onBindViewHolder(TrendingChoreViewHolder holder, int position) {
        // Every holder receives the same selected position alongside its chore.
        holder.setData(chores.get(position), selectedPosition);
    }

    @Override
    public int getItemCount() {
        return chores.size();
    }

    /**
     * The whole list is rebound, so the previously selected row is redrawn as well as the new one.
     */
    public void setSelectedChore(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

}
