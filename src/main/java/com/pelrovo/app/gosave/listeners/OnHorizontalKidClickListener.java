/*
 * Callback reporting the list position of a clicked item.
 */
package com.pelrovo.app.gosave.listeners;

public interface OnHorizontalKidClickListener {

    void onKidClickListner(int position);
}
