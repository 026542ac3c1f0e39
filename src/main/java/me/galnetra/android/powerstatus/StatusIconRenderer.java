/*
 * Draws network speed as white text onto a square bitmap sized from a dimension resource. It uses
 * one of two layouts: two lines of upload over download, or a single total with its unit below.
 * One bitmap and canvas are reused across calls, so each returned bitmap is overwritten by the
 * next renderIcon call. The two paints are shared and changed on every call, so each layout branch
 * resets every size, scale and typeface it relies on. Base text sizes are fixed once in the
 * constructor and scaled from there.
 */
package me.galnetra.android.powerstatus;

import ad.sffw.android.safafalkfj.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;

@TargetApi(23)
public class StatusIconRenderer {
    private final Paint primaryPaint;
    private final Paint secondaryPaint;

    private final float primaryTextSize;
    private final float narrowTextSize;
    private final float secondaryTextSize;
    private final float narrowSecondaryTextSize;

    /**
     * Edge length of the square bitmap in pixels; all positions and text sizes derive from it.
     */
    private final int iconSize;

    private Bitmap bitmap;

    private Canvas canvas;

    public StatusIconRenderer(Context context) {
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.status_icon_size);

        canvas = new Canvas();
        primaryPaint = new TextPaint();
        secondaryPaint = new TextPaint();

        primaryPaint.setAntiAlias(true);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setFakeBoldText(true);
        // For an icon of 24 px this gives about 12.3 px. The narrow size is then 16 px, the
        // secondary size about 12.3 / 1.2 ≈ 10.3 px and the narrow secondary size 16 / 1.5 ≈ 10.7
        // px.
        primaryTextSize = iconSize / 1.95f;
        narrowTextSize = iconSize / 1.5f;
        primaryPaint.setTextSize(primaryTextSize);
        primaryPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        secondaryPaint.setAntiAlias(true);
        secondaryPaint.setColor(Color.WHITE);
        secondaryPaint.setFakeBoldText(true);
        secondaryTextSize = primaryTextSize / 1.2f;
        narrowSecondaryTextSize = narrowTextSize / 1.5f;
        secondaryPaint.setTextSize(secondaryTextSize);
        secondaryPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Letter spacing is set once, only on Lollipop and later, because the call does not exist
        // on earlier platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) primaryPaint.setLetterSpacing(-0.06f);
    }

    public Bitmap renderIcon(long currentUploadSpeed, long currentDownloadSpeed, boolean prepareVertical) {
        // The bitmap is created lazily and recreated if it has been recycled.
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            this.bitmap = StatusIconRenderer.createBitmap(this.iconSize, this.iconSize);
        }

        // Clearing to transparent removes the previous call's text before drawing.
        this.bitmap.eraseColor(Color.TRANSPARENT);
        this.canvas.setBitmap(this.bitmap);

        // In bit mode, byte rates are multiplied by 8 so the formatted values are in bits.
        if (AppUtils.useBits == 1) {
            currentUploadSpeed *= 8;
            currentDownloadSpeed *= 8;
        }

        if (prepareVertical) {
            String upString = AppUtils.formatBytes(currentUploadSpeed);
            String downString = AppUtils.formatBytes(currentDownloadSpeed);

            primaryPaint.setTextScaleX(0.9f);

            secondaryPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            secondaryPaint.setTextScaleX(0.9f);
            // Text shrinks when either formatted string has 5 or more characters, so both lines
            // fit the icon width.
            if (upString.length() < 5 && downString.length() < 5) {
                primaryPaint.setTextSize(primaryTextSize);
                secondaryPaint.setTextSize(secondaryTextSize);
            } else {
                primaryPaint.setTextSize(primaryTextSize * 0.85f);
                secondaryPaint.setTextSize(secondaryTextSize * 0.9f);
            }

            // The last character of each formatted string is treated as the unit and drawn in the
            // smaller paint. This assumes formatBytes returns at least one character; otherwise
            // substring throws.
            String upNumber = upString.substring(0,upString.length() - 1);
            String upUnit = upString.substring( upString.length() - 1, upString.length());
            String downNumber = downString.substring(0,downString.length() - 1);
            String downUnit = downString.substring( downString.length() - 1, downString.length());

            float upNumberWidth = primaryPaint.measureText(upNumber);
            float upUnitWidth = secondaryPaint.measureText(upUnit);
            float downNumberWidth = primaryPaint.measureText(downNumber);
            float downUnitWidth = secondaryPaint.measureText(downUnit);

            float upOffset = (iconSize - upNumberWidth - upUnitWidth) / 2.0f;
            float downOffset = (iconSize - downNumberWidth - downUnitWidth) / 2.0f;

            // Both lines are right-aligned: each number ends where its unit begins, and the unit
            // ends at the icon's right edge. Baselines sit at 48% and 95% of the height.
            canvas.drawText(upNumber, this.iconSize - upUnitWidth - upNumberWidth, iconSize * 0.48f, primaryPaint);  // top
            canvas.drawText(upUnit, this.iconSize - upUnitWidth,  iconSize * 0.48f, secondaryPaint);  // top
            canvas.drawText(downNumber, this.iconSize  - downUnitWidth - downNumberWidth, iconSize * 0.95f, primaryPaint);  // bottom
            canvas.drawText(downUnit, this.iconSize  - downUnitWidth, iconSize * 0.95f, secondaryPaint);  // bottom
        } else {
            primaryPaint.setTextSize(narrowTextSize);
            primaryPaint.setFakeBoldText(true);
            primaryPaint.setTextScaleX(0.9f);

            secondaryPaint.setTextSize(narrowSecondaryTextSize);
            secondaryPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            secondaryPaint.setTextScaleX(0.9f);

            // The one-line layout shows the sum of upload and download.
            String speedString = AppUtils.formatBytes(currentUploadSpeed + currentDownloadSpeed);

            String speedNumber = speedString.substring(0,speedString.length() - 1);
            String speedUnit = speedString.substring( speedString.length() - 1, speedString.length());

            // The suffix is appended after the unit letter. For a formatted string 1234K, the
            // number is 1234 and the unit becomes KB/s in byte mode or Kbps in bit mode. The
            // four-digit number also triggers the 0.9 scale below.
            if (AppUtils.useBits == 0) {
                speedUnit = speedUnit + "B/s";
            } else {
                speedUnit = speedUnit + "bps";
            }
            if (speedNumber.length() >= 4) {
                primaryPaint.setTextSize(narrowTextSize * 0.9f);
            } else {
                primaryPaint.setTextSize(narrowTextSize);
            }
            float numberWidth = primaryPaint.measureText(speedNumber);
            float unitWidth = secondaryPaint.measureText(speedUnit);

            // Number and unit are each centered horizontally, at baselines of 55% and 95% of the
            // height.
            float numberOffset = (iconSize - numberWidth) / 2.0f;
            float unitOffset = (iconSize - unitWidth) / 2.0f;

            canvas.drawText(speedNumber, numberOffset, iconSize * 0.55f, primaryPaint);
            canvas.drawText(speedUnit, unitOffset,  iconSize * 0.95f, secondaryPaint);
        }
        return bitmap;
    }

    /**
     * Allocates an ARGB_8888 bitmap. On OutOfMemoryError it requests garbage collection and
     * retries once; a second failure propagates to the caller.
     */
    protected static Bitmap createBitmap(int width, int height) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            System.gc();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }
}
