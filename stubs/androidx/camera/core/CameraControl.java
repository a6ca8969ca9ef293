// Stand-in for CameraX's CameraControl: switching the torch updates the camera's torch state.
package androidx.camera.core;

public class CameraControl {
    final CameraInfo info;

    CameraControl(CameraInfo info) {
        this.info = info;
    }

    /**
     * Switches at once and returns nothing, unlike CameraX's ListenableFuture.
     */
    public void enableTorch(boolean torch) {
        info.torchState.setValue(torch ? TorchState.ON : TorchState.OFF);
    }
}
