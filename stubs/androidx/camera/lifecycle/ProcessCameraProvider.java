// Stand-in for CameraX's ProcessCameraProvider: binds the one stand-in camera to a screen's
// preview until the screen is destroyed or unbindAll is called.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class ProcessCameraProvider {
    static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    PreviewView bound;

    /**
     * Returns the provider itself; CameraX returns a ListenableFuture of it.
     */
    public static ProcessCameraProvider getInstance(Context context) {
        return INSTANCE;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, PreviewView preview) {
        unbindAll();
        bound = preview;
        preview.setStreaming(true);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && bound == preview) unbindAll();
        });
        return new Camera();
    }

    public void unbindAll() {
        if (bound != null) bound.setStreaming(false);
        bound = null;
    }
}
