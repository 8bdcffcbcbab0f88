package com.talvetra.library.imageconverter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.talvetra.rssreader.library.model.RssChannel;

import java.util.HashMap;

/**
 * Fills an ImageView with a channel's cached image file (channel.getImageFilename()). The file is
 * decoded on a worker thread and the bitmap is kept in memory by file name, so a row that scrolls
 * back in is filled at once. A missing or undecodable file leaves the image the caller set.
 */
public class ImageDownloader {
    private static final int SIZE = 50;

    private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Decodes with a sample size that shrinks the image to about SIZE pixels, and rejects images
     * under 5 pixels, as RssUtils.getChannelImage does.
     */
    private static Bitmap decode(String file) {
        Bitmap bm = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file, options);

            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(options.outWidth / SIZE, options.outHeight / SIZE);
            bm = BitmapFactory.decodeFile(file, options);
            if (bm != null && (bm.getWidth() < 5 || bm.getHeight() < 5)) {
                bm.recycle();
                bm = null;
            }
        } catch (Exception e) {
        }
        return bm;
    }

    /**
     * Drops the cached bitmaps. They are not recycled, because rows may still show them.
     */
    public void clearCache() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    public void download(RssChannel channel, final ImageView imageView) {
        final String file = channel.getImageFilename();

        // The view remembers the file it waits for, so a recycled row ignores a late result.
        imageView.setTag(file);
        if (file == null || file.length() == 0)
            return;

        Bitmap bitmap;
        synchronized (mCache) {
            bitmap = mCache.get(file);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        new Thread() {
            public void run() {
                final Bitmap bm = decode(file);
                if (bm == null)
                    return;

                synchronized (mCache) {
                    mCache.put(file, bm);
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        if (file.equals(imageView.getTag()))
                            imageView.setImageBitmap(bm);
                    }
                });
            }
        }.start();
    }
}
