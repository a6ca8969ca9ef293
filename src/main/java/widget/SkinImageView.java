package widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of the pinch screens: two fingers zoom the picture between 1x and 4x about their
 * focus point.
 */
public class SkinImageView extends AppCompatImageView {
    public float scale = 1f;
    public final Matrix zoom = new Matrix();
    public final ScaleGestureDetector scaleDetector;

    public SkinImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped to 1x–4x; for example at 2x a factor of 3 would give 6x, so it stops at
                // 4x.
                float next = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
                // Scaling by the ratio keeps the matrix's total scale equal to scale: 2x to 4x
                // posts a scale of 2.
                zoom.postScale(next / scale, next / scale, detector.getFocusX(), detector.getFocusY());
                scale = next;
                // At 1x the matrix is dropped and the picture is drawn unchanged.
                setAnimationMatrix(scale == 1f ? null : zoom);
                invalidate();
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While zoomed in, the pager must not take the gesture as a swipe.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
        // Every event is taken, so the detector sees the whole gesture from its first finger.
        return true;
    }

    /**
     * Frees the picture once the page is gone.
     */
    public void release() {
        // Also returns the view to 1x, so a reused view starts unzoomed.
        setImageDrawable(null);
        zoom.reset();
        scale = 1f;
        setAnimationMatrix(null);
    }
}
