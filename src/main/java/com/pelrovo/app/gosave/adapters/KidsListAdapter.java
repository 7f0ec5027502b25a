/*
 * Lists kids by image and first name; tapping a row opens KidProfileActivity for that kid's id,
 * followed by a slide-to-top transition.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.activities.KidProfileActivity;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.viewHolders.KidViewHolder;
import com.squareup.picasso.Picasso;

import id.voela.actrans.AcTrans;

import java.util.List;

public class KidsListAdapter extends RecyclerView.Adapter<KidViewHolder> {
    Context context;
    /**
     * Stored by reference, so changes to it must be followed by a notify call for the rows and
     * their click positions to stay in step.
     */
    List<Kid> homeList;


    public KidsListAdapter(Context context, List<Kid> homeList) {
        this.context=context;
        this.homeList=homeList;
    }

    @NonNull
    @Override
    public KidViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_menu_child, parent, false);
        return new KidViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KidViewHolder holder, int position) {
    // Picasso shows thmb until the kid's image loads into the recycled view.
    Picasso.with(context).load(homeList.get(position).getImage()).placeholder(R.drawable.thmb).into(holder.profile_image);
    holder.kidName.setText(homeList.get(position).getFirst_name());
    holder.kidsLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
// position is the one captured at this bind, while the id is read from homeList only when the row
// is tapped.
Intent intent=new Intent(context, KidProfileActivity.class);
intent.putExtra("kid_id",homeList.get(position).getId());
context.startActivity(intent);
            // The transition runs right after startActivity, on the same context.
            new AcTrans.Builder(context).performSlideToTop();
        }
    });
    }

    @Override
    public int getItemCount() {
        return homeList.size();
    }
}
