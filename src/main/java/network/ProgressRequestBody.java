/*
 * Wraps a request body so uploads report progress. writeTo sends the inner body through a
 * ProgressSink, which counts bytes as they pass. After each write it calls the listener with the
 * running total and the total length. Content type and length come from the inner body.
 */
package network;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public final class ProgressRequestBody extends RequestBody {
    public final ProgressListener listener;
    public final RequestBody body;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public final MediaType contentType() {
        return body.contentType();
    }

    @Override
    public final long contentLength() {
        try {
            return body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // -1 means unknown length, both when the inner body reports it and when asking the inner
        // body fails.
        return -1;
    }

    @Override
    public final void writeTo(@NonNull BufferedSink sink) throws IOException {
        // The buffer must be flushed after the write, or the last bytes stay in it and never reach
        // sink or the counter.
        BufferedSink bufferedSink = Okio.buffer(new ProgressSink(sink));

        body.writeTo(bufferedSink);

        bufferedSink.flush();
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength);
    }

    public final class ProgressSink extends ForwardingSink {
        /**
         * Running total for this sink; a new ProgressSink is made for each writeTo, so a repeated
         * write starts from 0.
         */
        public long bytesWritten = 0L;

        public ProgressSink(Sink sink) {
            super(sink);
        }

        @Override
        public final void write(@NonNull Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            // contentLength is asked on every write. For example, a 10000-byte body written in
            // chunks of 8192 and 1808 bytes reports (8192, 10000) and then (10000, 10000).
            listener.onProgress(bytesWritten, contentLength());
        }
    }
}
