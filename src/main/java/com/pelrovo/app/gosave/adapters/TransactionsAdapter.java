/*
 * Binds allowance transactions to rows that show the reason, a formatted amount and a date header.
 * setData replaces the list and redraws every row. Each bind reads the current row and the row
 * before it, so the header logic depends only on list order.
 */
package com.pelrovo.app.gosave.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrovo.app.gosave.R;
import com.pelrovo.app.gosave.models.Allowance;
import com.pelrovo.app.gosave.utils.GenaricUtils;
import com.pelrovo.app.gosave.viewHolders.TransactionItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Lists allowance transactions, showing a date header only when a row's date differs from the row
 * before it in the list.
 */
public class TransactionsAdapter extends RecyclerView.Adapter<TransactionItemViewHolder> {
    Context mContext;
    /**
     * Starts empty, so getItemCount returns 0 until setData supplies a list.
     */
    List<Allowance> allowances;


    public TransactionsAdapter(Context mContext) {
        this.mContext = mContext;
        allowances = new ArrayList<>();
    }

    @NonNull
    @Override
    public TransactionItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_transaction_child, parent, false);
        return new TransactionItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionItemViewHolder holder, int position) {
        holder.transactionTitle.setText(allowances.get(position).getReason());
        // The amount goes through Double.valueOf before formatting, so the formatter always
        // receives a Double.
        holder.amount.setText(GenaricUtils.getFormatedPrice(Double.valueOf(allowances.get(position).getAmount())));

        // The first row always gets a header. After that, a header appears only when the day
        // changes, whatever order the rows are bound in.
        LocalDate previousDate = position == 0 ? null : GenaricUtils.parseDate(allowances.get(position - 1).getCreated_at());
        // Null at position 0, or if parseDate returned null for the previous row; in both cases
        // the header is shown.
        if (previousDate == null) {
            LocalDate currentDate = GenaricUtils.parseDate(allowances.get(position).getCreated_at());
            holder.dateTextView.setVisibility(View.VISIBLE);
            // Example: a transaction made today reads "Today", one made the day before reads
            // "Yesterday", and older ones show LocalDate's yyyy-MM-dd text.
            if (DateUtils.isToday(currentDate.toDate().getTime()))
                holder.dateTextView.setText("Today");
            else if (GenaricUtils.isYesterday(currentDate.toDate()))
                holder.dateTextView.setText("Yesterday");
            else {
                holder.dateTextView.setText(currentDate.toString());
            }
        } else {
            LocalDate currentDate = GenaricUtils.parseDate(allowances.get(position).getCreated_at());
            // The comparison is by calendar day only, so two transactions made hours apart on the
            // same day share one header.
            if (currentDate.equals(previousDate)) {
                // GONE so a row without a header takes no space for one.
                holder.dateTextView.setVisibility(View.GONE);
            } else {
                holder.dateTextView.setVisibility(View.VISIBLE);
                if (DateUtils.isToday(currentDate.toDate().getTime()))
                    holder.dateTextView.setText("Today");
                else if (GenaricUtils.isYesterday(currentDate.toDate()))
                    holder.dateTextView.setText("Yesterday");
                else {
                    holder.dateTextView.setText(currentDate.toString());
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return allowances.size();
    }


    /**
     * The list is kept by reference, not copied.
     */
    public void setData(List<Allowance> allowances) {
        // After this, changes the caller makes to the list show up on the next bind, but only
        // after another notify call.
        this.allowances = allowances;
        // Rebinds every row, which also recomputes every date header against the new neighbours.
        notifyDataSetChanged();
    }
}
