/*
 * Caches one kid row's name text, circular profile image and container layout, each looked up once
 * when the holder is built.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class KidViewHolder extends RecyclerView.ViewHolder {

    public TextView kidName;
    public CircleImageView profile_image;
    public RelativeLayout kidsLayout;

    public KidViewHolder(View itemView) {
        super(itemView);
        profile_image = itemView.findViewById(R.id.profile_image);
        kidName = itemView.findViewById(R.id.tv_name);
        // The container is exposed so the adapter can reach the whole row.
        kidsLayout = (RelativeLayout) itemView.findViewById(R.id.kidsLayout);


    }

}
