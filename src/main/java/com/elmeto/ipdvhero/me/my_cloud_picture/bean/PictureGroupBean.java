/*
 * Section row for the picture list: a header holding a title, or a content row holding one group's
 * pictures.
 */
package com.elmeto.ipdvhero.me.my_cloud_picture.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

public class PictureGroupBean extends SectionEntity<List<PictureFile>> {
    public PictureGroupBean(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public PictureGroupBean(List<PictureFile> t) {
        super(t);
    }
}
