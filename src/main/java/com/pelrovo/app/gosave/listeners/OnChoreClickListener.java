/*
 * Callback for item taps, long presses and check changes, each by list position.
 */
package com.pelrovo.app.gosave.listeners;

public interface OnChoreClickListener {


    void onClickListener(int position);

    void onLongClickListener(int position);

    void onCheckChangeListener(int position, boolean isChecked);
}
