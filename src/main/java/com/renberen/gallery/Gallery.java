package com.renberen.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renberen.keyboard.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboard wallpapers that ship with the app. An item's position in mItems is the value stored
 * as wallpaper_ind.
 */
public class Gallery {

    private static final int[] WALLPAPERS = {R.drawable.wallpaper_1, R.drawable.wallpaper_2, R.drawable.wallpaper_3, R.drawable.wallpaper_4};
    private static final int THUMBNAIL_WIDTH = 160;

    public static final List<Item> mItems = new ArrayList<>();

    /**
     * Fills mItems once; later calls keep the list as it is.
     */
    public static void load(Context context) {
        if (!mItems.isEmpty()) return;
        for (int resId : WALLPAPERS) mItems.add(new Item(resId));
    }

    public static class Item {

        private final int mResId;

        Item(int resId) {
            mResId = resId;
        }

        public Bitmap loadBitmap(Context context) {
            return BitmapFactory.decodeResource(context.getResources(), mResId);
        }

        public Bitmap loadThumbnailBitmap(Context context) {
            Bitmap bitmap = loadBitmap(context);
            int height = THUMBNAIL_WIDTH * bitmap.getHeight() / bitmap.getWidth();
            return Bitmap.createScaledBitmap(bitmap, THUMBNAIL_WIDTH, height, true);
        }
    }
}
