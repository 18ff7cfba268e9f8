/*
 * Groups the images on external storage into buckets using the MediaStore content provider. One
 * lazily created instance keeps the first Context given to init and its ContentResolver; init must
 * run before getImageBuckets, or resolver is still null when queried. getImageBuckets clears the
 * buckets and calls loadImages, which first fills thumbnailPaths from the thumbnail table, then
 * reads each image row into a FileGroup per bucket id, attaching the thumbnail path found for that
 * image's id.
 */
package com.huawei.pv.inverterapp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.huawei.pv.inverterapp.ui.base.FileGroup;
import com.huawei.pv.inverterapp.ui.base.FileItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * define image class
 *
 * 
 */
public class MediaImageLoader {
    /**
     * define instance
     */
    private static MediaImageLoader instance;

    /**
     * define Context variable
     */
    Context context;
    /**
     * define ContentResolver variable
     */
    ContentResolver resolver;
    /**
     * define thumbnail Map variable
     */
    Map<String, String> thumbnailPaths = new HashMap<String, String>();
    /**
     * define imageList List variable
     */
    List<HashMap<String, String>> imageList = new ArrayList<HashMap<String, String>>();
    /**
     * define bucket Map variable
     */
    Map<String, FileGroup> bucketMap = new HashMap<String, FileGroup>();
    /**
     * set once images have been loaded
     */
    boolean loaded = false;

    /**
     * method name --> getInstance : return the single instance
     *
     * @return image
     */
    public static MediaImageLoader getInstance() {
        // Built on first call; later calls share this object, and with it the same bucket and
        // thumbnail maps.
        if (instance == null) {
            instance = new MediaImageLoader();
        }
        return instance;
    }

    /**
     * method name --> init : keep context and content resolver
     *
     * @param context1 : Context
     */
    public void init(Context context1) {
        // Only the first Context is kept; later init calls leave context and resolver unchanged.
        if (context == null) {
            context = context1;
            resolver = context.getContentResolver();
        }
    }

    /**
     * method name --> loadThumbnails : load thumbnail paths
     */
    private void loadThumbnails() {
        Uri thumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] columns
            = new String[] {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails
            .IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        // No selection or sort order, so every thumbnail row is returned in the provider's default
        // order.
        Cursor cursor = resolver.query(thumbUri, columns, null, null, null);
        // A null cursor skips reading and leaves thumbnailPaths as it was.
        if (cursor != null) {
            readThumbnails(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * method name --> readThumbnails : read thumbnail paths by image id
     *
     * @param cursor : Cursor
     */
    private void readThumbnails(Cursor cursor) {
        // moveToFirst is false on an empty cursor, so no rows are read.
        if (cursor.moveToFirst()) {
            int imgColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
            int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            do {
                int imageId = cursor.getInt(imageIdColumn);
                String path = cursor.getString(dataColumn);
                // Keys are image ids as text, e.g. 42 becomes "42", to match the string ids read
                // in loadImages; if one image has several thumbnail rows, the last one read wins.
                thumbnailPaths.put(imageId + "", path);
            }
            while (cursor.moveToNext());
        }
    }

    /**
     * method name --> loadImages : load image
     */
    void loadImages() {
        // Thumbnails come first so each image item below can look up its thumbnail path by id.
        loadThumbnails();
        Uri storeUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        String[] cols = new String[] { MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.PICASA_ID,
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        cursor = resolver.query(storeUri, cols, null, null, null);
        // A null or empty cursor skips the loop, leaving every bucket empty, but loaded is still
        // set.
        if (cursor != null && cursor.moveToFirst()) {
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from
            // the result.
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
            int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int bukNameIndex
                = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int bukIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
            do {
                // The numeric id is read as text so it matches the thumbnailPaths keys.
                String id = cursor.getString(idIndex);
                String path = cursor.getString(pathIndex);
                String bukName = cursor.getString(bukNameIndex);
                String bukId = cursor.getString(bukIdIndex);
                // Rows sharing a bucket id share one FileGroup: two images with bucket id "7" give
                // one group with level 2 and two items.
                FileGroup bucket = bucketMap.get(bukId);
                if (bucket == null) {
                    bucket = new FileGroup();
                    bucketMap.put(bukId, bucket);
                    bucket.items = new ArrayList<FileItem>();
                    bucket.name = bukName;
                }
                // level counts the images added to this bucket.
                bucket.level++;
                FileItem item = new FileItem();
                item.key = id;
                item.path = path;
                // label is null when no thumbnail row exists for this image id.
                item.label = thumbnailPaths.get(id);
                bucket.items.add(item);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        loaded = true;
    }

    /**
     * method name --> getImageBuckets : return bucket
     *
     * @param reload : boolean
     *
     * @return List bucket List
     */
    public List<FileGroup> getImageBuckets(boolean reload) {
        // The buckets are built anew on each call, so pictures added since the last call show.
        bucketMap.clear();
        // bucketMap is cleared right before, so the groups reflect only this query.
        loadImages();
        List<FileGroup> bukList = new ArrayList<FileGroup>();
        // The list follows HashMap iteration order, not bucket name or the order rows were read.
        Iterator<Entry<String, FileGroup>> it = bucketMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, FileGroup> entry = it.next();
            bukList.add(entry.getValue());
        }
        return bukList;
    }
}
