/*
 * Callback contract for an ObservableScrollView's new and previous scroll offsets.
 */
package com.elmeto.ipdvhero.me;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
