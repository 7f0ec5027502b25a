/*
 * Item-click callback by position; ProductListFragment implements it to open the chosen product.
 */
package com.pelrovo.app.gosave.listeners;

public interface OnProductItemClickListener {


    void onClickListener(int position);

}
