// Stand-in for BottomSheet's BottomSheetListener (com.kennyc.bottomsheet): the callbacks of a
// sheet's life; the object is the one attached to the sheet (always null here).
package com.kennyc.bottomsheet;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

public interface BottomSheetListener {

    void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object object);

    void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem item, @Nullable Object object);

    void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object object, int dismissEvent);
}
