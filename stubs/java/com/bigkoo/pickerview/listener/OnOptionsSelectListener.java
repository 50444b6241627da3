// Stand-in for Android-PickerView's OnOptionsSelectListener (not served): the options confirmed in the picker.
package com.bigkoo.pickerview.listener;

import android.view.View;

/**
 * Told the chosen index of each option level when the picker is confirmed; v is the confirm button.
 */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}
