package com.elmeto.ipdvhero.bottomsheet.menu;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;

/**
 * The menu behind a BottomSheet: filled from a menu resource by a MenuInflater or by add(), its
 * items are then handed to BottomSheet.Builder.setMenuItems().
 */
public class BottomSheetMenu extends MenuBuilder {

    public BottomSheetMenu(Context context) {
        super(context);
    }
}
