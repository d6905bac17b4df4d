/*
 * Loads video thumbnails into ImageViews and caches the bitmaps in memory by file path.
 * showThumbByAsynctack sets a cached bitmap at once, or else starts a VideoThumbAsyncTask. That
 * task builds a MINI_KIND thumbnail off the UI thread and stores it in the shared LruCache. On
 * completion it sets the bitmap as the view's background, but only if the view's tag still equals
 * the path. clear() empties and drops the cache and cancels pending tasks, and after it lookups
 * return null and nothing more is cached.
 */
package com.ixroria.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class VideoThumbLoader {

    private LruCache<String, Bitmap> lruCache;
    private List<VideoThumbAsyncTask> mTasks = new ArrayList<VideoThumbAsyncTask>();

    public VideoThumbLoader() {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The cache is measured in bytes through sizeOf and holds up to a quarter of the heap
        // limit: 64 MB when the limit is 256 MB. The cap at Integer.MAX_VALUE fits the int
        // constructor.
        int cacheSize = (int) Math.min(maxMemory / 4, Integer.MAX_VALUE);
        lruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void clear() {
        if (null != lruCache) {
            lruCache.evictAll();
            lruCache = null;
        }
        // Finished tasks have already left the list in onPostExecute, so this cancels the pending
        // and running ones. The list itself is not emptied.
        for (AsyncTask task : mTasks) {
            task.cancel(true);
        }
    }


    public void addVideoThumbToCache(String path, Bitmap bitmap) {
        if (path != null && bitmap != null) {
            // An existing entry for the path is kept, and the new bitmap is not stored. The field is
            // read once, as clear() may null it on the UI thread meanwhile.
            LruCache<String, Bitmap> cache = lruCache;
            if (getVideoThumbToCache(path) == null) {
                if (null != cache) {
                    cache.put(path, bitmap);
                }
            }
        }
    }


    public Bitmap getVideoThumbToCache(String path) {
        LruCache<String, Bitmap> cache = lruCache;
        return null == cache ? null : cache.get(path);

    }


    public void showThumbByAsynctack(String path, ImageView imgview) {
        if (getVideoThumbToCache(path) == null) {
            VideoThumbAsyncTask task = new VideoThumbAsyncTask(imgview, path);
            mTasks.add(task);
            task.execute(path);
        } else {
            Drawable drawable = new BitmapDrawable(getVideoThumbToCache(path));
            imgview.setBackground(drawable);
        }
    }


    class VideoThumbAsyncTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imgView;
        private String path;

        public VideoThumbAsyncTask(ImageView img, String p) {
            imgView = img;
            path = p;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            // A null result is not cached, because addVideoThumbToCache ignores null.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Images.Thumbnails.MINI_KIND);
            if (getVideoThumbToCache(params[0]) == null) {
                addVideoThumbToCache(path, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A finished task is dropped from the list, so its view is not kept.
            mTasks.remove(this);
            // The view must carry a tag. The check skips views whose tag was changed to another
            // path in the meantime, such as a reused list row.
            if (imgView != null && imgView.getTag().equals(path)) {
                Drawable drawable = new BitmapDrawable(bitmap);
                imgView.setBackground(drawable);
            }
        }
    }
}
