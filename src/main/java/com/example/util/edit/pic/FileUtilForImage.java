/*
 * Saves bitmaps into the formats folder on external storage and removes that folder's files,
 * passing SDPATH to FileUtils for both.
 */
package com.example.util.edit.pic;

import android.graphics.Bitmap;
import android.os.Environment;

import com.example.util.FileUtils;

/**
 * com.example.util.edit.pic
 * 用途：保存压缩后的图片，发布完成后清空
 * 描述：图片保存在 <外部存储>/formats/ 下
 */

public class FileUtilForImage {

    /**
     * Computed once at class load, so a later change of the external storage directory is not
     * seen.
     */
    public static final String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";

    /**
     * 以JPEG格式保存为 formats/<picName>.JPEG
     */
    public static void saveBitmap(Bitmap bm, String picName) {
        FileUtils.saveBitmap(bm, SDPATH, picName);
    }

    /**
     * 删除formats文件夹中的文件
     */
    public static void deleteDir() {
        FileUtils.deleteFile(SDPATH);
    }
}
