// Stand-in for BaseRecyclerViewAdapterHelper's MultiItemEntity (not served): an item that names its own view type.
package com.chad.library.adapter.base.entity;

/**
 * An item of a BaseMultiItemQuickAdapter; its type picks the layout it is shown with.
 */
public interface MultiItemEntity {

    int getItemType();
}
