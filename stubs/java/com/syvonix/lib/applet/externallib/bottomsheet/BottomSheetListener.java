// Stand-in for the bottom-sheet menu library (com.kennyc:bottomsheet, relocated under
// externallib.bottomsheet): the listener of a BottomSheet, with the three calls the SDK overrides.
package com.syvonix.lib.applet.externallib.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {

    void onSheetShown(BottomSheet bottomSheet, Object object);

    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item, Object object);

    void onSheetDismissed(BottomSheet bottomSheet, Object object, int dismissEvent);
}
