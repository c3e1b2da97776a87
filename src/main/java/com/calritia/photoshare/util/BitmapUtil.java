/*
 * Decodes bitmaps, downsampled to a requested size, from a disk cache file or a URL.
 * getBitmapImage tries the cache file first. If that fails, it downloads through getBitmap and
 * writes results for wider requests back as JPEG. Every decode reads the bounds first, gets a
 * sample size from getScale and then decodes for real. Downloads open the URL twice because the
 * bounds pass consumes the stream, and FlushedInputStream makes skip advance the full amount
 * unless the stream ends.
 */
package com.calritia.photoshare.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapUtil {

    public static Bitmap getBitmapImage(String url, File cacheDir, int width,
                                        int size) {
        // The file name is the sum of the two hash codes printed as a number; height plays no
        // part, so requests that differ only in height share one file.
        String filename = String.valueOf(url.hashCode()
                + Integer.toString(width).hashCode());
        File f = new File(cacheDir, filename);
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            options.inDensity = 180;
            BitmapFactory.decodeFile(f.getPath(), options);
            options.inSampleSize = getScale(options.outWidth, options.outHeight, width, size);
            options.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Returns null for a missing or unreadable file, which sends control to the download
            // below.
            bitmap = BitmapFactory.decodeFile(f.getPath(), options);
        } catch (OutOfMemoryError e) {
            Log.d("out of memory error", "***");

        } catch (Exception e) {

        }
        if (bitmap == null) {
            Log.d("<<<<width to download****", "***" + width + " " + url);
            try {
                bitmap = getBitmap(url, width, size);
                // Only requests wider than 100 are written to disk; narrower ones are downloaded
                // every time.
                if (width > 100)
                    writeFile(bitmap, f);

            } catch (Throwable e) {
                if (bitmap == null) {
                    // Retries at two thirds of each dimension in integer maths, e.g. 600 becomes
                    // 600/3*2 = 400.
                    bitmap = getBitmap(url, width / 3 * 2, size / 3 * 2);
                }
            }
        }
        return bitmap;
    }

    private static void writeFile(Bitmap bmp, File f) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * On OutOfMemoryError it calls itself with both limits cut to two thirds, each level shrinking
     * further; other exceptions are printed and null is returned.
     */
    public static Bitmap getBitmap(String url, int width, int heigth) {
        Bitmap bitmap = null;
        AndroidHttpClient httpclient = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDensity = 180;
            BitmapFactory.decodeStream(new FlushedInputStream(is), null,
                    options);
            options.inSampleSize = getScale(options.outWidth,
                    options.outHeight, width, heigth);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            is.close();
            conn = aURL.openConnection();
            conn.connect();
            is = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is),
                    null, options);
            is.close();
        }catch(OutOfMemoryError e)
        {
            bitmap=getBitmap(url,width/3*2,heigth/3*2);
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(httpclient!=null)
                httpclient.close();
        }
        return bitmap;
    }

    /**
     * Same two-pass download with a fixed 400x400 target and the default pixel config; any
     * Throwable, including OutOfMemoryError, yields null with no retry.
     */
    public static Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        AndroidHttpClient httpclient = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FlushedInputStream(is), null,
                    options);
            options.inSampleSize = getScale(options.outWidth,
                    options.outHeight, 400, 400);
            options.inJustDecodeBounds = false;

            is.close();
            conn = aURL.openConnection();
            conn.connect();
            is = conn.getInputStream();

            bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is),
                    null, options);
            is.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (httpclient != null)
                httpclient.close();
        }
        return bitmap;
    }

    /**
     * Divides the shorter original side by its matching required side: 3000x2000 to 600x400 gives
     * round(2000/400) = 5, and an image within both limits gives 1. A result of 0 can occur, e.g.
     * 300x900 to 1000x400, and BitmapFactory treats values below 1 as 1.
     */
    public static int getScale(int originalWidth, int originalHeight,
                               final int requiredWidth, final int requiredHeight) {
        int inSampleSize = 1;

        if (originalWidth > requiredWidth || originalHeight > requiredHeight) {
            if (originalWidth < originalHeight) {
                inSampleSize = Math.round((float) originalWidth / (float) requiredWidth);
            } else {
                inSampleSize = Math.round((float) originalHeight / (float) requiredHeight);
            }
        }
        return inSampleSize;
    }

    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                // An underlying skip of 0 need not mean the stream has ended, so one byte is read
                // to either advance or detect EOF; the total falls below n only at EOF.
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break; // we reached EOF
                    }
                    bytesSkipped = 1; // we read one byte
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
