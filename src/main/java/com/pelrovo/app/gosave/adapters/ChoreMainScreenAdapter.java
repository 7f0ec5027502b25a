/*
 * Shows a short preview of a kid profile's chores. Each row is inflated from the chore child
 * layout and shows the chore's title and its formatted amount.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.KidProfileMain;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.viewHolders.ChoresMainViewHolder;

import java.util.List;

public class ChoreMainScreenAdapter extends RecyclerView.Adapter<ChoresMainViewHolder> {
    Context context;
    List<KidProfileMain.Chores> choresList;

    public ChoreMainScreenAdapter(Context context, List<KidProfileMain.Chores> mainChoreList) {
        this.context = context;
        this.choresList = mainChoreList;
    }

    @NonNull
    @Override
    public ChoresMainViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chore_items_child, parent, false);
        return new ChoresMainViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoresMainViewHolder holder, int position) {
        holder.title.setText(choresList.get(position).getTitle());
        holder.amount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(choresList.get(position).getAmount())));
    }

    @Override
    public int getItemCount() {
        // Caps the preview at two rows. Lists of size 0, 1 or 2 show every chore, while a list of
        // 3 or more shows only the first 2. For example, a list of 5 shows 2 rows.
        if(choresList.size() < 3){
            return choresList.size();
        }else{
            return 2;
        }

    }
}
