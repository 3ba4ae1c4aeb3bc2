// Stand-in for the bottom-sheet menu library (com.kennyc:bottomsheet, relocated under
// externallib.bottomsheet): a plain Dialog at the bottom of the screen listing the menu items'
// titles. A tap reports the item to the listener and closes the sheet; closing reports a dismiss.
package com.syvonix.lib.applet.externallib.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomSheet extends Dialog {

    private static final int DISMISS_EVENT_MANUAL = -1;
    private static final int DISMISS_EVENT_ITEM_SELECTED = 0;

    private final BottomSheetListener listener;
    /**
     * Stays at the manual value unless a row is tapped, so a back press is reported as -1. This
     * stub has no drag handling, so, unlike the library's sheet, it can't be swiped away and never
     * reports a swipe dismissal.
     */
    private int dismissEvent = DISMISS_EVENT_MANUAL;

    BottomSheet(Context context, int styleRes, List<MenuItem> items, BottomSheetListener listener) {
        super(context, styleRes);
        this.listener = listener;
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (final MenuItem item : items) {
            TextView row = new TextView(context);
            // Only the title is shown; the item's icon is ignored here, unlike the library, which
            // draws each item's icon with its title.
            row.setText(item.getTitle());
            row.setGravity(Gravity.CENTER);
            row.setPadding(padding, padding, padding, padding);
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
        setOnShowListener(dialog -> {
            if (BottomSheet.this.listener != null) {
                BottomSheet.this.listener.onSheetShown(BottomSheet.this, null);
            }
        });
        setOnDismissListener(dialog -> {
            if (BottomSheet.this.listener != null) {
                BottomSheet.this.listener.onSheetDismissed(BottomSheet.this, null, dismissEvent);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    public static class Builder {
        private final Context context;
        private final int styleRes;
        private final List<MenuItem> items = new ArrayList<>();
        private BottomSheetListener listener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int styleRes) {
            this.context = context;
            this.styleRes = styleRes;
        }

        public Builder setMenuItems(List<? extends MenuItem> menuItems) {
            items.clear();
            items.addAll(menuItems);
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context, styleRes, items, listener);
            sheet.show();
            return sheet;
        }
    }
}
