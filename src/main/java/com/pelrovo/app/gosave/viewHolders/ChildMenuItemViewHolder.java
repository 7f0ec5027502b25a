package com.pelrovo.app.gosave.viewHolders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnHorizontalKidClickListener;
import com.pelrovo.app.gosave.models.Kid;
import com.pelrovo.app.gosave.utils.MainStorageUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * This class represents view holder for horizontal kids view
 */
public class ChildMenuItemViewHolder extends RecyclerView.ViewHolder {

    public TextView tvName;    // Kid name text view
    public CircleImageView ivProfile;  // Kid profile image view
    public Context context;    // Context
    public OnHorizontalKidClickListener onHorizontalKidClickListener;  // Kid click listener as an interface type

    /**
     * Class constructor
     * @param itemView
     * @param context
     * @param onHorizontalKidClickListener
     */
    public ChildMenuItemViewHolder(View itemView, Context context, OnHorizontalKidClickListener onHorizontalKidClickListener) {
        super(itemView);
        this.context = context;
        this.onHorizontalKidClickListener = onHorizontalKidClickListener;
        initView(itemView);
        setOnViewClickListener(itemView);
    }

    /**
     * This method handles view on click event
     * @param itemView
     */
    private void setOnViewClickListener(View itemView) {
        itemView.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                // The position is read at tap time, so a recycled holder reports its current row.
                // It is NO_POSITION (-1) while the row is being removed.
                onHorizontalKidClickListener.onKidClickListner(getAdapterPosition());
            }
        });
    }

    /**
     * This method initialize the view of the kid card
     * @param itemView  The parent view
     */
    private void initView(View itemView){
        tvName = itemView.findViewById(R.id.tv_name);
        ivProfile = itemView.findViewById(R.id.profile_image);

        // This runs from the constructor, before the holder is bound, so getAdapterPosition() is
        // NO_POSITION (-1) here. setData repeats the check once a position exists.
        if(getAdapterPosition() != MainStorageUtils.getSelectedKidIndex(context)){
            ivProfile.setAlpha(0.5f);
        }else{
            ivProfile.setAlpha(1.0f);
        }
    }

    /**
     * This method sets data in the kid card
     * @param kid
     */
    public void setData(Kid kid){
        tvName.setText(kid.getFirst_name());
        // The profile placeholder shows until the kid's image has loaded.
        Picasso.with(context).load(kid.getImage())
                .placeholder(R.drawable.ic_profile).into(ivProfile);

        // Only the kid at the stored selected index is fully opaque; all others are dimmed to half
        // alpha. Both branches set alpha so a recycled holder never keeps another row's value.
        if(getAdapterPosition() != MainStorageUtils.getSelectedKidIndex(context)){
            ivProfile.setAlpha(0.5f);
        }else{
            ivProfile.setAlpha(1.0f);
        }

    }
}
