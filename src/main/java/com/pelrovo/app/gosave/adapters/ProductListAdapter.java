/*
 * Shows products in a RecyclerView, with each row bound by a ProductItemViewHolder that receives
 * the click listener given to the constructor. setData swaps in a new list and redraws every row.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.listeners.OnProductItemClickListener;
import com.pelrovo.app.gosave.models.Product;
import com.pelrovo.app.gosave.viewHolders.ProductItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductItemViewHolder> {

    Context mContext;
    /**
     * Starts empty, and the constructor sets an empty list again, so getItemCount returns 0 until
     * setData is called.
     */
    List<Product> products = new ArrayList<>();
    OnProductItemClickListener onProductItemClickListener;
    RecyclerView recyclerView;


    /**
     * The list is kept by reference. notifyDataSetChanged rebinds every visible row instead of
     * computing what changed.
     */
    public void setData(List<Product> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public ProductItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the adapter's context, not the parent's.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_product, parent, false);
        return new ProductItemViewHolder(view, onProductItemClickListener);
    }

    @Override
    public void onBindViewHolder(ProductItemViewHolder holder, int position) {
        // The holder fills its own views from the product.
        holder.setData(products.get(position));
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public ProductListAdapter(Context mContext, OnProductItemClickListener onProductItemClickListener, RecyclerView recyclerView) {
        this.mContext = mContext;
        this.onProductItemClickListener = onProductItemClickListener;
        this.recyclerView=recyclerView;

        products=new ArrayList<>();
    }
}
