/*
 * Reads the current value of the camera's torch-state LiveData.
 */
package app.check;

import androidx.camera.core.Camera;

public final class TorchStateReader {
    public static Object getTorchState(Camera camera) {
        return camera.getCameraInfo().getTorchState().getValue();
    }
}
