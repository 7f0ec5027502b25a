/*
 * Shows kids as menu rows. Each new holder gets the context and the click listener, so a tap on a
 * row reaches the listener through the holder. The holder's setData fills the row. The list starts
 * empty and is replaced through setKids.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnHorizontalKidClickListener;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.viewHolders.ChildMenuItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChildHorizontalAdapter extends RecyclerView.Adapter<ChildMenuItemViewHolder>{

    Context mContext;
    List<Kid> kids;
    public OnHorizontalKidClickListener onHorizontalKidClickListener;

    @NonNull
    @Override
    public ChildMenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.list_item_menu_child, parent, false);
        return new ChildMenuItemViewHolder(rootView, mContext, onHorizontalKidClickListener);
    }

    /**
     * Keeps the given list as it is, without copying it, and redraws every row at once, so no
     * per-item change animations run.
     */
    public void setKids(List<Kid> kids){
        this.kids = kids;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ChildMenuItemViewHolder holder, int position) {
        holder.setData(kids.get(position));
    }

    @Override
    public int getItemCount() {
        // If setKids is given null, the adapter shows zero rows instead of throwing.
        return kids!= null ? kids.size() : 0;
    }

    public ChildHorizontalAdapter(Context mContext, OnHorizontalKidClickListener onHorizontalKidClickListener) {
        this.mContext = mContext;
        this.kids = new ArrayList<>();
        this.onHorizontalKidClickListener = onHorizontalKidClickListener;
    }

}
