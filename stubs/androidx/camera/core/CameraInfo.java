// Stand-in for CameraX's CameraInfo: holds the torch state as TorchState.ON / TorchState.OFF.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class CameraInfo {
    final MutableLiveData<Integer> torchState = new MutableLiveData<>(TorchState.OFF);

    public LiveData<Integer> getTorchState() {
        return torchState;
    }
}
