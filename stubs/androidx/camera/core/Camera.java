// Stand-in for CameraX's Camera (androidx.camera is not served here): one back camera whose
// torch can be switched. Only the members the project calls.
package androidx.camera.core;

public class Camera {
    public final CameraInfo cameraInfo = new CameraInfo();
    public final CameraControl cameraControl = new CameraControl(cameraInfo);

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
