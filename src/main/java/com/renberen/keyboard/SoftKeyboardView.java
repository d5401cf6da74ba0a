/*
 * Draws the keyboard itself, never calling KeyboardView's drawing. onDraw stretches the wallpaper
 * bitmap over the whole view, then paints each key as a rounded rectangle inset by a small gap and
 * centres its label on it. loadBackground decodes the wallpaper once and must run before the first
 * draw. The style settings are read afresh on every draw, so an invalidate is enough to show a
 * change.
 */
package com.renberen.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;

import com.renberen.gallery.Gallery;

/**
 * The keyboard: the wallpaper of SoftKeyboard.SettingsWallpaperInd behind rounded keys whose
 * corners, opacity and label size follow SettingsRoundness, SettingsOpacity and SettingsFontSize.
 */
public class SoftKeyboardView extends KeyboardView {

    private final Paint mKeyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();
    private final RectF mKeyRect = new RectF();
    /**
     * Null until loadBackground runs.
     */
    private Bitmap mBackground;

    public SoftKeyboardView(Context context) {
        super(context, null);
        // Previews are off, so a press shows no pop-up.
        setPreviewEnabled(false);
        mKeyPaint.setColor(Color.rgb(0xEC, 0xEF, 0xF1));
        mLabelPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void loadBackground() {
        mBackground = Gallery.mItems.get(SoftKeyboard.SettingsWallpaperInd).loadBitmap(getContext());
    }

    @Override
    public void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        mBounds.set(0, 0, getWidth(), getHeight());
        // A null source rectangle scales the whole bitmap into mBounds, stretching it to the
        // view's size.
        canvas.drawBitmap(mBackground, null, mBounds, null);

        float radius = 2 * SoftKeyboard.SettingsRoundness * density;
        // A 2 dp inset on every side leaves 4 dp between neighbouring keys, where the wallpaper
        // shows.
        float gap = 2 * density;
        mKeyPaint.setAlpha(SoftKeyboard.SettingsOpacity);
        mLabelPaint.setTextSize((10 + 2 * SoftKeyboard.SettingsFontSize) * density);

        Keyboard keyboard = getKeyboard();
        for (Keyboard.Key key : keyboard.getKeys()) {
            mKeyRect.set(key.x + gap, key.y + gap, key.x + key.width - gap, key.y + key.height - gap);
            canvas.drawRoundRect(mKeyRect, radius, radius, mKeyPaint);

            String label = key.label.toString();
            // Only single-character labels follow shift, so longer labels keep their case.
            if (keyboard.isShifted() && label.length() == 1) label = label.toUpperCase();
            // Shifting by half of ascent plus descent moves the baseline so the glyphs sit centred
            // vertically on the key.
            canvas.drawText(label, mKeyRect.centerX(), mKeyRect.centerY() - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2, mLabelPaint);
        }
    }
}
