// Stand-in for BottomSheet (com.kennyc.bottomsheet): a dialog at the bottom of the screen that
// lists the visible items of a menu resource. Tapping an item reports that MenuItem to the
// listener and dismisses the sheet; every dismissal (item, back, outside tap) is reported.
package com.kennyc.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomSheet extends Dialog {

    // The dismissEvent values passed to onSheetDismissed.
    private static final int DISMISS_EVENT_MANUAL = 0;
    private static final int DISMISS_EVENT_ITEM_SELECTED = 1;

    private final BottomSheetListener listener;
    private int dismissEvent = DISMISS_EVENT_MANUAL;

    private BottomSheet(Context context, int styleRes, int menuRes, BottomSheetListener listener) {
        super(context, styleRes);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // PopupMenu is only used for its real Menu; it is never shown.
        PopupMenu popupMenu = new PopupMenu(context, new View(context));
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(menuRes, menu);

        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics()));
        TypedArray a = getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        int itemBackground = a.getResourceId(0, 0);
        a.recycle();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setBackgroundResource(itemBackground);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
                    if (BottomSheet.this.listener != null) {
                        BottomSheet.this.listener.onSheetItemSelected(BottomSheet.this, item, null);
                    }
                    dismiss();
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(list);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (BottomSheet.this.listener != null) {
                    BottomSheet.this.listener.onSheetShown(BottomSheet.this, null);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (BottomSheet.this.listener != null) {
                    BottomSheet.this.listener.onSheetDismissed(BottomSheet.this, null, dismissEvent);
                }
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final int styleRes;
        private int menuRes;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int styleRes) {
            this.context = context;
            this.styleRes = styleRes;
        }

        public Builder setSheet(int menuRes) {
            this.menuRes = menuRes;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context, styleRes, menuRes, listener);
            sheet.show();
            return sheet;
        }
    }
}
