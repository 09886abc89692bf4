/*
 * Draws a fixed message as large, half-transparent text across its bounds, rotated 45 degrees
 * counter-clockwise, for use as an overlay over a view. The constructor builds one Paint that
 * every draw reuses. draw uses the canvas clip when no bounds are set, and saves and restores the
 * canvas so the rotation does not affect later drawing.
 */
package at.lanrotia.mobsig.library.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PreviewOverlayDrawable extends Drawable {

    private Paint mPaintText;
    /**
     * Text size in pixels, passed straight to Paint.setTextSize and not scaled by screen density.
     */
    private int mTextSize = 200;
    private String mMessage = "  Vorschau";

    public static final int TEXT_COLOR = 0x7FF10100;

    public PreviewOverlayDrawable(Context context, String message) {
        mMessage = message;
        initPaintText(context);
    }

    private void initPaintText(Context context) {
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setColor(TEXT_COLOR);
        mPaintText.setTextSize(mTextSize);
        // Overrides the alpha byte of TEXT_COLOR, so the text is always drawn at 128/255.
        mPaintText.setAlpha(128);
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // With no bounds set (an empty rectangle such as 0,0,0,0), the canvas clip rectangle is
        // used instead, so the text is still centred on the drawn area.
        if (bounds.isEmpty()) {
            bounds = canvas.getClipBounds();
        }
        canvas.save();
        canvas.rotate(-45.0F, bounds.centerX(), bounds.centerY());
        // The text starts at x = 20 with its baseline on the vertical centre. Rotating about the
        // centre makes it run diagonally from lower left to upper right.
        canvas.drawText(mMessage, 20, bounds.centerY(), mPaintText);
        canvas.restore();
    }

    public int getOpacity() {
        // Translucent because the text is semi-transparent and the rest of the area is left
        // untouched.
        return PixelFormat.TRANSLUCENT;
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }
}
