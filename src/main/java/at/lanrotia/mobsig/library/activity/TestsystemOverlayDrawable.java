/*
 * Draws a given name as large, half-transparent red text with a black drop shadow, rotated 45
 * degrees clockwise across its bounds, as a marker over a view. The paint is built once in the
 * constructor and reused by draw, which saves and restores the canvas around the rotation.
 */
package at.lanrotia.mobsig.library.activity;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TestsystemOverlayDrawable extends Drawable {

    public static final int TEXT_COLOR = 0xFFFF6666;

    private Paint mPaintText;
    private int mTextSize = 200;
    private String mMessage;

    TestsystemOverlayDrawable(String name) {
        mMessage = name;
        initPaintText();
    }

    private void initPaintText() {
        mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setColor(TEXT_COLOR);
        mPaintText.setTextSize(mTextSize);
        // Replaces the 0xFF alpha byte of TEXT_COLOR with 128, so the red is drawn at about half
        // opacity.
        mPaintText.setAlpha(128);
        // Shadow with blur radius 4, offset 2 pixels right and 2 down, in opaque black.
        mPaintText.setShadowLayer(4, 2, 2,0xFF000000);
    }

    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            bounds = canvas.getClipBounds();
        }
        canvas.save();
        // A positive angle rotates clockwise, so the text runs from upper left to lower right, the
        // opposite diagonal from PreviewOverlayDrawable.
        canvas.rotate(45.0F, bounds.centerX(), bounds.centerY());
        canvas.drawText(mMessage, 20, bounds.centerY(), mPaintText);
        canvas.restore();
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setAlpha(int alpha) {
    }

    public void setColorFilter(ColorFilter colorFilter) {
    }
}
