/*
 * Holds one photo folder's name and image list, with a count field kept separately from the list
 * and starting at zero.
 */
package com.example.util.edit.pic;

import java.util.List;

/**
 * com.example.util.edit.pic
 * 用途：为了展示全部照片文件夹界面，而设置的一个数据模型
 * 描述：单个文件夹
 */

public class ImageBucket {
    public int count = 0;
    public String bucketName;//文件夹名
    public List<ImageItem> imageList;
}
