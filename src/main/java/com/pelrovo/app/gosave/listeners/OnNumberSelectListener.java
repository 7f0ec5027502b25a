/*
 * Callback with three selection notifications: two carrying an int, one a double.
 */
package com.pelrovo.app.gosave.listeners;

public interface OnNumberSelectListener {

    void onDecimalNumberSelectedListeners(int number);
    void onWholeNumberSelectedListeners(int number);
    void onNumberSelectedListeners(double number);
}
