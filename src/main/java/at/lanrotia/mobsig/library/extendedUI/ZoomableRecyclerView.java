/*
 * Pinch gestures scale the drawn content without changing its layout. The detector keeps scale
 * between minScale and four times minScale, and dispatchDraw applies it around the middle of the
 * top edge. Touch events go to the detector first and reach normal scrolling only while no pinch
 * is in progress.
 */
package at.lanrotia.mobsig.library.extendedUI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose content can be zoomed with two fingers, from the scale it starts with
 * (setScaleFactor) up to four times that.
 */
public class ZoomableRecyclerView extends RecyclerView {
    private static final float MAX_ZOOM = 4f;

    private float minScale = 1f;
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;

    public ZoomableRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public ZoomableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiply by the gesture's step factor, then clamp. For example, minScale 0.5
                // allows 0.5 to 2.0, so 1.8 × 1.2 = 2.16 is held at 2.0.
                scale = Math.max(minScale, Math.min(scale * detector.getScaleFactor(), minScale * MAX_ZOOM));
                invalidate();
                return true;
            }
        });
    }

    /** The scale the content is drawn at and cannot be zoomed out beyond. */
    public void setScaleFactor(float scaleFactor) {
        minScale = scaleFactor;
        // Also drops any current zoom back to the new base.
        scale = scaleFactor;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch runs, the event is consumed so the list does not scroll at the same time.
        return scaleDetector.isInProgress() || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        canvas.save();
        // The pivot at x = width/2, y = 0 keeps the top edge in place while zooming.
        canvas.scale(scale, scale, getWidth() / 2f, 0f);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
