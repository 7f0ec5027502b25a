package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.pelrovo.app.gosave.models.Chore;

import java.util.ArrayList;

/**
 * Counts and items come from filteredItems, not from the ArrayAdapter's own storage. As a
 * TextWatcher it refilters on every edit of the text view it is registered on, except the one
 * that completes a pick.
 */
public class CustomAutoCompleteAdapter extends ArrayAdapter<Chore> implements TextWatcher {

    private AutoCompleteTextView textView;
    private ArrayList<Chore> filteredItems, allItems;

    public CustomAutoCompleteAdapter(Context context, int resource, AutoCompleteTextView atView, ArrayList<Chore> items) {
        super(context, resource);

        TextView tV = (TextView) LayoutInflater.from(context).inflate(resource, null);
        tV.setPadding(0,0,0,0);

        this.textView = atView;
        this.allItems = items;
        this.filteredItems = new ArrayList<Chore>();

    }

    @Override
    @Nullable
    public Chore getItem(int position) {
        // Position indexes filteredItems, so it follows the latest filter.
        return filteredItems.get(position);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Filters on the view's whole current text, but not on a picked row's title, so the
        // pick's listeners still read the row from the list the drop-down showed.
        if (this.textView.isPerformingCompletion()) return;
        filterItems(this.textView.getText().toString());
        notifyDataSetChanged();
    }

    /**
     * Метод для фильтрации данных для отображения
     */
    public void filterItems(String query) {
        // Both the query and titles are lowercased, so matching ignores case.
        query = query.toLowerCase();
        filteredItems.clear();

        //совпадение в начале названия
        for(Chore item: allItems) {
            if (item.getTitle().toLowerCase().startsWith(query)) {
                filteredItems.add(item);
            }
        }

        //совпадение в любой части названия
        if(filteredItems.size() == 0){
            // This pass runs only when no title starts with the query.
            for(Chore item: allItems) {
                if (item.getTitle().toLowerCase().contains(query)) {
                    filteredItems.add(item);
                }
            }
        }

        //совпадение с началом одного из слов названия, не больше 50 результатов
        if(filteredItems.size() >= 50 ){
            // Once 50 or more matches exist, word-start matches are skipped.
            return;
        }
        // A leading space matches a word start inside the title. An item already found is not added
        // again; for example, query "car" finds "Wash car" in the contains pass only.
        String wordQuery = " "+query;
        for(Chore item: allItems) {
            if (item.getTitle().toLowerCase().contains(wordQuery) && !filteredItems.contains(item)) {
                filteredItems.add(item);
            }
        }

        // An empty query discards everything gathered above and shows all items.
        if(query.length() == 0){
            {
                filteredItems.clear();
                filteredItems.addAll(allItems);
            }
        }

    }
}
