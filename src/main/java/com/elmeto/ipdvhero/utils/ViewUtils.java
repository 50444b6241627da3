/*
 * Reports whether a RecyclerView has been scrolled to its vertical end.
 */
package com.elmeto.ipdvhero.utils;

import android.support.v7.widget.RecyclerView;

public class ViewUtils {
  public static boolean isSlideToBottom(RecyclerView recyclerView) {
    if (recyclerView == null) {
      return false;
    } else {
      // Visible height plus scrolled distance reaching the total content height means bottom; e.g.
      // extent 400, offset 600, range 1000 gives true, and content shorter than the view also
      // counts.
      if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView
              .computeVerticalScrollRange()) {
        return true;
      } else {
        return false;
      }
    }
  }
}
