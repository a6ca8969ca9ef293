// Stand-in for CameraX's PreviewView. There is no camera device here: the "camera" sees the
// picture file named by the system property camera.frame, shown in the view and handed out by
// getBitmap() at the view's size. Without that property the camera sees black.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PreviewView extends FrameLayout {
    public final ImageView frameView;
    public boolean streaming;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    static Bitmap sceneBitmap() {
        String path = System.getProperty("camera.frame");
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /** Called by ProcessCameraProvider when the camera is bound or unbound. */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
        Bitmap scene = streaming ? sceneBitmap() : null;
        frameView.setImageBitmap(scene);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * The current frame at the view's size; throws IllegalArgumentException while the view has
     * no size yet, as a bitmap of 0 pixels cannot be made.
     */
    public Bitmap getBitmap() {
        // CameraX's getBitmap returns null before the preview starts. This stub instead returns a
        // black frame while not streaming.
        Bitmap frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.BLACK);
        Bitmap scene = streaming ? sceneBitmap() : null;
        if (scene != null) {
            // centre crop, as the preview shows it
            float scale = Math.max(frame.getWidth() / (float) scene.getWidth(), frame.getHeight() / (float) scene.getHeight());
            int w = Math.round(frame.getWidth() / scale), h = Math.round(frame.getHeight() / scale);
            int left = (scene.getWidth() - w) / 2, top = (scene.getHeight() - h) / 2;
            canvas.drawBitmap(scene, new Rect(left, top, left + w, top + h), new Rect(0, 0, frame.getWidth(), frame.getHeight()), null);
            scene.recycle();
        }
        return frame;
    }
}
