// Stand-in for Android-PickerView's OnOptionsSelectChangeListener (not served): the options as the wheels turn.
package com.bigkoo.pickerview.listener;

/**
 * Told the index of each option level whenever the selection changes, before it is confirmed.
 */
public interface OnOptionsSelectChangeListener {

    void onOptionsSelectChanged(int options1, int options2, int options3);
}
