/*
 * Counts the bytes read from a response body. For bodies tied to a DownloadFileTask, it also
 * reaches through the owner's tracker to the task's listener and the activity behind it.
 */
package network;

import base.ResultCallback;

import com.cyvizo.pet.activity.check.EyeCameraActivityBackup;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

public final class ProgressSource extends ForwardingSource {

    /**
     * Running total across calls; the -1 returned at end of stream is not added.
     */
    public long bytesRead = 0;
    public final ProgressResponseBody owner;

    public ProgressSource(ProgressResponseBody progressResponseBody, Source source) {
        super(source);
        owner = progressResponseBody;
    }

    @Override
    public final long read(Buffer sink, long byteCount) throws IOException {
        // super.read returns the number of bytes moved into sink, or -1 once the source is
        // exhausted.
        long bytesReadNow = super.read(sink, byteCount);

        if (bytesReadNow != -1) {
            bytesRead += bytesReadNow;
        }

        // Progress values are looked up here but not reported anywhere
        if (owner.listener instanceof DownloadFileTask.ProgressTrackerAdapter) {
            owner.body.contentLength();
            // Other trackers, and tasks whose listener is not a DownloadResultListener, are passed
            // over.
            ResultCallback callback = ((DownloadFileTask.ProgressTrackerAdapter) owner.listener).task.listener;
            if (callback instanceof EyeCameraActivityBackup.DownloadResultListener) {
                ((EyeCameraActivityBackup.DownloadResultListener) callback).activity.downloadedModelFiles.size();
            }

        }
        // The count from the inner source is returned unchanged, so readers get the same data and
        // counts as without this wrapper.
        return bytesReadNow;
    }
}
