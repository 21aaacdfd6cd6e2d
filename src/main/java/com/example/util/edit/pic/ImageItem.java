/*
 * Describes one photo by id, thumbnail path and full image path, plus a selection flag that starts
 * false; the class is Serializable.
 */
package com.example.util.edit.pic;

import java.io.Serializable;

/**
 * com.example.util.edit.pic
 * 用途：照片的数据模型
 * 描述：单个照片
 */

public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}
