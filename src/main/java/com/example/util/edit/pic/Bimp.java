/*
 * Loads a picture file as a Bitmap shrunk by a power of two until neither side exceeds 1000
 * pixels. The file is opened twice: first to read only its size, then to decode at the chosen
 * sample size.
 */
package com.example.util.edit.pic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * com.example.util.edit.pic
 * 用途：压缩图片
 */

public class Bimp {

    /**
     * 读取图片并按2的倍数缩小，直到宽和高都不超过1000像素
     *
     * @throws IOException 文件不存在或无法读取
     */
    public static Bitmap revitionImageSize(String path) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills outWidth and outHeight without decoding pixels; the consumed stream is then
        // closed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int i = 0;
        Bitmap bitmap = null;
        while (true) {
            // Each step halves both sides; 3000×2000 fails at i=0 and i=1 (1500×1000), passes at
            // i=2 (750×500), giving inSampleSize 4.
            if ((options.outWidth >> i <= 1000) && (options.outHeight >> i <= 1000)) {
                in = new BufferedInputStream(new FileInputStream(new File(path)));
                options.inSampleSize = (int) Math.pow(2.0D, i);
                options.inJustDecodeBounds = false;
                // For a file that is not a decodable image the size is -1, so i stays 0 and this
                // returns null.
                bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                break;
            }
            i += 1;
        }
        return bitmap;
    }
}
