package com.elmeto.ipdvhero.bottomsheet;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

/**
 * Hears a BottomSheet: shown, an item picked, dismissed. object is what Builder.object() gave.
 */
public interface BottomSheetListener {

    void onSheetShown(@NonNull BottomSheet bottomSheet, @Nullable Object object);

    void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem item, @Nullable Object object);

    /**
     * @param dismissEvent BottomSheet.DISMISS_EVENT_ITEM_SELECTED or DISMISS_EVENT_MANUAL
     */
    void onSheetDismissed(@NonNull BottomSheet bottomSheet, @Nullable Object object, int dismissEvent);
}
