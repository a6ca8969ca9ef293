/*
 * Wraps a response body so that reading it goes through a ProgressSource, which counts bytes;
 * content type and length pass through from the inner body.
 */
package network;

import androidx.annotation.NonNull;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

public final class ProgressResponseBody extends ResponseBody {
    public final ProgressTracker listener;
    public final ResponseBody body;
    /**
     * Built on the first call to source and reused afterward, so all reads share one
     * ProgressSource and its byte count.
     */
    public BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody body, ProgressTracker listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public final MediaType contentType() {
        return this.body.contentType();
    }

    @Override
    public final long contentLength() {
        return this.body.contentLength();
    }

    @NonNull
    @Override
    public final BufferedSource source() {
        if (this.bufferedSource == null) {
            bufferedSource = Okio.buffer(new ProgressSource(this, this.body.source()));
        }

        return bufferedSource;
    }
}
