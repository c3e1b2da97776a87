/*
 * Loads images into ImageViews asynchronously, with an in-memory LRU cache in front of a single
 * background loader thread. displayImage shows a cached bitmap straight away, or pushes a request
 * onto a shared stack. The loader thread starts on the first request and waits on that stack. For
 * each request it fetches the bitmap through BitmapUtil using a disk cache folder, caches it in
 * memory and posts a BitmapDisplayer to the view's Activity. Every push, removal and wait on the
 * stack happens under the stack's own monitor. Views must have an Activity as their context, since
 * both display paths cast to Activity.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Stack;

public class BitmapManager {
    /**
     * Keyed by URL and sized in kilobytes; displayImage reads it and only the loader thread writes
     * to it.
     */
    private LruCache<String, Bitmap> imageMap;
    private File cacheDir;
    private ImageQueue imageQueue = new ImageQueue();
    private Thread imageLoaderThread = new Thread(new ImageQueueManager());

    public BitmapManager(Context context) {
        // Heap limit in kilobytes, to match the unit sizeOf returns; a 96 MB heap gives 98304 KB,
        // so the cache gets 8192 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/12th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 12;
        imageMap = new LruCache<String, Bitmap>(cacheSize) {
            // A 1000x800 RGB_565 bitmap has 2000-byte rows, so it counts as 2000*800/1024 = 1562
            // KB.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        // Find the dir to save cached images
        String sdState = android.os.Environment.getExternalStorageState();
        // Uses a fixed subfolder of external storage when it is mounted, otherwise the app's
        // private cache directory; mkdirs below also creates missing parents.
        if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
            File sdDir = android.os.Environment.getExternalStorageDirectory();
            cacheDir = new File(sdDir, "data/codehenge");
        } else
            cacheDir = context.getCacheDir();

        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * Its only caller is the synchronized displayImage, so two requests never race on the
     * NEW-state check that starts the thread once.
     */
    private void queueImage(String url, ImageView imageView, int size,
                            int heigth, boolean isTimeline) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        imageQueue.Clean(imageView);
        ImageRef p = new ImageRef(url, imageView, size, heigth, isTimeline);

        // Now add new image to the queue
        synchronized (imageQueue.imageRefs) {
            imageQueue.imageRefs.push(p);
            imageQueue.imageRefs.notifyAll();
        }

        // Start thread if it's not started yet
        if (imageLoaderThread.getState() == Thread.State.NEW)
            imageLoaderThread.start();
    }

    /**
     * Returns at once; a cache hit is still drawn through runOnUiThread, which runs immediately
     * when called on the UI thread, and a miss blanks the view until the loader posts the result.
     */
    public synchronized void displayImage(String url, ImageView imageView,
                                          int size, int height, boolean isTimeline) {
        Bitmap bmp = imageMap.get(url);
        if (bmp != null) {
            BitmapDisplayer displayer = new BitmapDisplayer(bmp, imageView,
                    isTimeline);
            Activity a = (Activity) imageView.getContext();
            a.runOnUiThread(displayer);
        } else {
            queueImage(url, imageView, size, height, isTimeline);
            imageView.setImageBitmap(null);
        }
    }

    // Task for the queue
    private class ImageRef {
        public String url;
        public ImageView imageView;
        public int size;
        public int heigth;
        public boolean isTimeline;

        /**
         * The height parameter is stored in the field heigth; size is later passed to BitmapUtil
         * as its width limit.
         */
        public ImageRef(String u, ImageView i, int size, int height,
                        boolean isTimeline) {
            url = u;
            imageView = i;
            this.size = size;
            heigth = height;
            this.isTimeline = isTimeline;
        }
    }

    // stores list of images to download
    private class ImageQueue {
        /**
         * Served oldest first, not LIFO: the loader takes firstElement, so pushing A then B loads
         * A before B.
         */
        private Stack<ImageRef> imageRefs = new Stack<ImageRef>();

        // removes all instances of this ImageView, under the stack's lock that the loader takes too
        public void Clean(ImageView view) {
            synchronized (imageRefs) {
                // remove shifts the next element into slot i, which is why i must stay put after a
                // removal; with [v, v, w] and v removed, index 0 is checked twice before w is
                // kept.
                for (int i = 0; i < imageRefs.size(); ) {
                    try {
                        if (imageRefs.get(i).imageView == view)
                            imageRefs.remove(i);
                        else
                            // increment only if nothing is removed
                            i++;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.e("ArrayIndexOutOfBoundsException", e.getMessage());
                        break;
                    }
                }
            }
        }
    }

    public class ImageQueueManager implements Runnable {

        @Override
        public void run() {
            try {
                // An interrupt during wait throws InterruptedException and ends the thread through
                // the outer catch.
                while (true) {
                    // thread waits until there are images in the
                    // queue to be retrieved; the check is made under the lock that
                    // queueImage pushes and notifies under, so no request is missed
                    synchronized (imageQueue.imageRefs) {
                        if (imageQueue.imageRefs.size() == 0) {
                            imageQueue.imageRefs.wait();
                        }
                    }
                    // When we have images to be loaded
                    if (imageQueue.imageRefs.size() != 0) {
                        ImageRef imageToLoad;

                        synchronized (imageQueue.imageRefs) {
                            // Clean may have emptied the stack since the check above
                            if (imageQueue.imageRefs.isEmpty())
                                continue;
                            // remove(Object) matches with equals, which ImageRef does not
                            // override, so exactly this entry is taken.
                            imageToLoad = imageQueue.imageRefs.firstElement();
                            imageQueue.imageRefs.remove(imageToLoad);
                        }
                        // Runs outside the lock so queueImage and Clean are not blocked during the
                        // slow disk read or download.
                        Bitmap bmp = BitmapUtil.getBitmapImage(imageToLoad.url, cacheDir, imageToLoad.size, imageToLoad.heigth);
                        // A failed load is not cached, so the next displayImage for that URL
                        // queues it again.
                        if (bmp != null)
                            imageMap.put(imageToLoad.url, bmp);
                        Object tag = imageToLoad.imageView.getTag();

                        // Make sure we have the right view - thread safety defender
                        if (tag != null && ((String) tag).equals(imageToLoad.url)) {
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
                                    bmp, imageToLoad.imageView,
                                    imageToLoad.isTimeline);
                            Activity a = (Activity) imageToLoad.imageView
                                    .getContext();
                            a.runOnUiThread(bmpDisplayer);
                        }
                    }

                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    // Used to display bitmap in the UI thread
    private class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        boolean isTimeline;

        public BitmapDisplayer(Bitmap b, ImageView i, boolean isTimeline) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = b;
            imageView = i;
            this.isTimeline = isTimeline;
        }

        /**
         * Only timeline images get new layout params: 10 px margins, and a width equal to the
         * screen size value /14*12 with integer division first.
         */
        public void run() {
            if (bitmap != null) {
                if (isTimeline) {
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        float av = (float) bitmap.getWidth()
                                / (float) bitmap.getHeight();
                        // With a screen value of 1080, width is 1080/14 = 77, times 12 = 924; a
                        // 1600x900 bitmap has av of about 1.778, giving height 519 after
                        // truncation, and FIT_XY fills that exact box.
                        int heigth = (int) ((Utils
                                .getScreenSize(imageView.getContext()) / 14 * 12) / av);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                Utils.getScreenSize(imageView.getContext())
                                        / 14 * 12, heigth);
                        params.bottomMargin = 10;
                        params.topMargin = 10;
                        params.leftMargin = 10;
                        params.rightMargin = 10;
                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    } else {
                        // Portrait and square images get a square box of the same width, e.g.
                        // 924x924, and CENTER_CROP trims the overflow rather than stretching.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                Utils.getScreenSize(imageView.getContext())
                                        / 14 * 12, Utils.getScreenSize(imageView
                                .getContext()) / 14 * 12);
                        params.bottomMargin = 10;
                        params.topMargin = 10;
                        params.leftMargin = 10;
                        params.rightMargin = 10;
                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
                imageView.setImageBitmap(bitmap);
            } else
                imageView.setImageBitmap(null);
        }
    }
}
