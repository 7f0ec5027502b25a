/*
 * Shows one product row with title, price, brand and image. The constructor only looks up the
 * views and keeps the item view and OnProductItemClickListener. setData, called on each bind,
 * fills the texts, starts a Picasso image load and attaches the tap listener that reports the
 * row's adapter position.
 */
package com.pelrovo.app.gosave.viewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnProductItemClickListener;
import com.pelrovo.app.gosave.models.Product;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.squareup.picasso.Picasso;

public class ProductItemViewHolder extends RecyclerView.ViewHolder {

    TextView tvPrice, tvTitle, tvBrand;
    ImageView ivProduct;
    View view;
    OnProductItemClickListener onProductItemClickListener;

    public ProductItemViewHolder(View view, OnProductItemClickListener onProductItemClickListener) {
        super(view);
        tvTitle = view.findViewById(R.id.tv_title);
        tvPrice = view.findViewById(R.id.tv_price);
        tvBrand = view.findViewById(R.id.tv_brand);
        ivProduct = view.findViewById(R.id.iv_product);

        // The item view is kept so setData can get a Context for Picasso and set the click
        // listener.
        this.view = view;
        this.onProductItemClickListener = onProductItemClickListener;
    }

    public void setData(Product product){
        tvTitle.setText(product.getName());
        tvPrice.setText(GenaricUtils.getFormatedPrice(product.getPrice()));
        tvBrand.setText(product.getBrand());
        // The thmb drawable is shown until the product image finishes loading.
        Picasso.with(view.getContext()).load(product.getImage()).placeholder(R.drawable.thmb).into(ivProduct);
        // Each bind sets a new listener that replaces the previous one. Because it reads the
        // position when tapped, it reports the row's current position.
        view.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                onProductItemClickListener.onClickListener(getAdapterPosition());
            }
        });
    }
}
