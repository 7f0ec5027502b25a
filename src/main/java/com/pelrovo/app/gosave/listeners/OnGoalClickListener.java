/*
 * Callback for taps and long presses on an item, by list position.
 */
package com.pelrovo.app.gosave.listeners;

public interface OnGoalClickListener {


    void onClickListener(int position);

    void onLongClickListener(int position);
}
