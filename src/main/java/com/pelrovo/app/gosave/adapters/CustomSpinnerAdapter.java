/*
 * Fills a spinner with chore titles. The closed view and the drop-down rows both go through
 * createItemView, which inflates the layout resource given to the constructor and sets its title
 * text from items.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.Chore;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    private final LayoutInflater mInflater;
    private final Context mContext;
    private final int mResource;

    private List<Chore> items;


    /**
     * Takes a raw List, which goes both to the superclass and into items. Every element must be a
     * Chore, or createItemView fails with a ClassCastException when it calls getTitle.
     */
    public CustomSpinnerAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List objects) {
        super(context, resource, 0, objects);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        this.items = objects;
    }

    /**
     * Changes only items. The list held by the superclass stays the one given to the constructor.
     */
    public void setSpinnerData(List<Chore> choreList){
        this.items = choreList;
        notifyDataSetChanged();
    }

    /** The rows are the items, also after setSpinnerData. */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {
        // Inflates a new view on every call. The layout must contain a TextView with the id
        // tv_chore_title, or the next lines fail.
        final View view = mInflater.inflate(mResource, parent, false);

        TextView txtTitle = (TextView) view.findViewById(R.id.tv_chore_title);
        txtTitle.setText(items.get(position).getTitle());
        return view;
    }
}
