/*
 * Fills a grid with a thumbnail for each entry in Gallery.mItems and marks the cell whose position
 * equals SoftKeyboard.SettingsWallpaperInd. Tapping a cell moves that index, rebinds the old and
 * new cells, and stores the index as "wallpaper_ind". If the keyboard's input view exists, it also
 * reloads and redraws its background.
 */
package com.renberen.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.gallery.Gallery;

public class SettingsGalleryAdapter extends RecyclerView.Adapter<SettingsGalleryAdapter.SettingsGalleryViewHolder> {

    private final Context mContext;

    public SettingsGalleryAdapter(Context context) {
        mContext = context;
    }

    @Override
    public SettingsGalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_settings_gallery_item, parent, false);
        return new SettingsGalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SettingsGalleryViewHolder holder, int position) {
        holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail is loaded synchronously during each bind.
        Bitmap bitmap = Gallery.mItems.get(position).loadThumbnailBitmap(mContext);
        holder.mImageView.setImageBitmap(bitmap);

        // Selection comes from comparing the cell's position with the shared static index.
        boolean selected = SoftKeyboard.SettingsWallpaperInd == position;

        ImageView imageViewSelected = holder.mItemView.findViewById(R.id.imageSettingsGalleryItemSelected);
        // The mark is updated only if the item layout contains the selection view.
        if(imageViewSelected != null)
            imageViewSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return Gallery.mItems.size();
    }

    public class SettingsGalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View mItemView;
        private final ImageView mImageView;

        public SettingsGalleryViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            mImageView = mItemView.findViewById(R.id.imageSettingsGalleryItem);
            mItemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(getAdapterPosition() == RecyclerView.NO_POSITION) return; // Ignore clicks on items no longer bound to a position

            // The old cell is rebound before the index changes, so it redraws without the mark.
            // For example, with 2 selected, tapping 5 rebinds 2, sets the index to 5, then rebinds
            // 5.
            notifyItemChanged(SoftKeyboard.SettingsWallpaperInd);

            SoftKeyboard.SettingsWallpaperInd = getAdapterPosition();

            notifyItemChanged(SoftKeyboard.SettingsWallpaperInd);

            // commit writes synchronously. Launcher and Settings read this key back in onCreate.
            SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            sharedPreferenceEditor.putInt("wallpaper_ind", SoftKeyboard.SettingsWallpaperInd);
            sharedPreferenceEditor.commit();

            // Applies the new wallpaper at once when the keyboard service and its view exist.
            // invalidate forces the redraw.
            if(SoftKeyboard.Instance != null && SoftKeyboard.Instance.mInputView != null) {
                SoftKeyboard.Instance.mInputView.loadBackground();
                SoftKeyboard.Instance.mInputView.invalidate();
            }
        }
    }
}
