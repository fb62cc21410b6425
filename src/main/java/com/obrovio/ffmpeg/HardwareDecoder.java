/*
 * Decodes H.264 packets with a MediaCodec that renders straight onto a Surface built from the
 * current SurfaceTexture. The codec is configured and started only once both a format (from open)
 * and a texture (from setSurfaceTexture) are present; they may arrive in either order, and
 * whichever comes second starts it. unsetSurfaceTexture stops the codec but keeps the format, so
 * the next texture restarts it, while close releases the codec. Decoded frames are released for
 * display only when the player's videoNeedWait says they are due, and a frame that is not yet due
 * is held until a later decode call. All state changes happen under the instance lock.
 */
package com.obrovio.ffmpeg;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HardwareDecoder {
    private static String TAG = "HardwareDecoder";
    private PlayerNative mPlayer;
    private MediaCodec mDecoder = null;
    /**
     * True only between start and the next stop, close, or decode error; decode feeds input only
     * while it is set.
     */
    private boolean mRunning = false;
    private MediaFormat mFormat;
    private ByteBuffer[] mInputBuffers;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Together with mBufferPending, this holds one decoded output buffer that was not yet due. It
     * must be released before any further output is dequeued.
     */
    private int mBufferIndex;
    private boolean mBufferPending;
    private SurfaceTexture mSurfaceTexture = null;
    private Surface mSurface = null;

    public void setPlayer(PlayerNative player) {
        mPlayer = player;
    }

    public void init() {
        Log.d(TAG, "init()");
    }

    /**
     * flush throws IllegalStateException when the codec is not executing, for example after
     * unsetSurfaceTexture stopped it, so it is ignored and stop and release still run.
     */
    public void close() {
        synchronized(this) {
            Log.d(TAG, "close()");
            if(mDecoder != null) {
                try {
                    mDecoder.flush();
                } catch (IllegalStateException e) {
                }
                mDecoder.stop();
                mDecoder.release();
                mDecoder = null;
                mFormat = null;
                mRunning = false;
                mBufferPending = false;
            }
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        synchronized(this) {
            return mSurfaceTexture;
        }
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        try {
            synchronized(this) {
                // A null texture or the texture already in use is ignored, so a repeated
                // notification does not restart the codec.
                if (surfaceTexture != null && mSurfaceTexture != surfaceTexture) {
                    mSurfaceTexture = surfaceTexture;
                    // With no format yet, only the texture is kept, and open configures the codec
                    // later.
                    if (mFormat != null) {
                        // A running codec must be stopped before it can be configured again onto
                        // the new surface.
                        if (mRunning) {
                            try {
                                mDecoder.flush();
                            } catch (IllegalStateException e) {
                            }
                            mDecoder.stop();
                        }
                        // After a decode error the codec was released and set to null, so it is
                        // created again from the kept format.
                        if (mDecoder == null) {
                            mDecoder = MediaCodec.createDecoderByType("video/avc");
                        }
                        newSurface();
                        mDecoder.configure(mFormat, mSurface, null, 0);
                        mDecoder.start();
                        mRunning = true;
                        mInputBuffers = mDecoder.getInputBuffers();
                        mBufferInfo = new MediaCodec.BufferInfo();
                        mBufferPending = false;
                    }
                }
            }
        } catch (IOException e) {
            // IOException from codec creation leaves this method as an undeclared exception
            // through rethrow.
            throw HardwareDecoder.<RuntimeException>rethrow(e);
        }
    }

    public void unsetSurfaceTexture(SurfaceTexture surfaceTexture) {
        synchronized(this) {
            // Only the texture currently in use is detached; a call for an older texture changes
            // nothing.
            if (mSurfaceTexture == surfaceTexture) {
                mSurfaceTexture = null;
                if (mRunning) {
                    try {
                        mDecoder.flush();
                    } catch (IllegalStateException e) {
                    }
                    mDecoder.stop();
                    mRunning = false;
                }
            }
        }
    }

    public void open(MediaFormat format) {
        try {
            synchronized(this) {
                Log.d(TAG, "open()");
                mFormat = format;
                // If no texture is present yet, the codec is created but left unconfigured until
                // setSurfaceTexture supplies one.
                mDecoder = MediaCodec.createDecoderByType("video/avc");
                if (mSurfaceTexture != null) {
                    newSurface();
                    mDecoder.configure(format, mSurface, null, 0);
                    mDecoder.start();
                    mRunning = true;
                    mInputBuffers = mDecoder.getInputBuffers();
                    mBufferInfo = new MediaCodec.BufferInfo();
                    mBufferPending = false;
                }
            }
        } catch (IOException e) {
            throw HardwareDecoder.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Returns 1 when a decoded frame is not yet due (it is kept pending), and 0 when no output is
     * ready within the timeout. Every due frame found in between is rendered and the loop
     * continues.
     */
    private int handleOutput() {
        if (mBufferPending)
        {
            if (mPlayer.videoNeedWait(mBufferInfo.presentationTimeUs) == 1) {
                //  Not due yet, tell the caller not to send any more frames yet
                return 1;
            }
            // The pending frame is checked before anything new is dequeued, which keeps frames in
            // order.
            mDecoder.releaseOutputBuffer(mBufferIndex, true);
            mBufferPending = false;
        }
        while (true) {
            // The timeout is in microseconds, so each try waits at most 100 µs; "try again later"
            // falls through to the final branch and returns 0.
            int decoderStatus = mDecoder.dequeueOutputBuffer(mBufferInfo, 100);
            if (decoderStatus >= 0) {
                mBufferPending = true;
                mBufferIndex = decoderStatus;
                // Example: if videoNeedWait returns 1 for a frame at 40000 µs, its index is kept,
                // 1 is returned, and the next call checks that frame first.
                if (mPlayer.videoNeedWait(mBufferInfo.presentationTimeUs) == 1) {
                    //  Not due yet, tell the caller not to send any more frames yet
                    return 1;
                }
                mDecoder.releaseOutputBuffer(decoderStatus, true);
                mBufferPending = false;
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
                Log.d(TAG, "New format " + mDecoder.getOutputFormat());
            } else {
                //  Tell the caller it's ok to send more frames
                return 0;
            }
        }
    }

    /**
     * Returns 0 when the packet was queued, 1 when a frame not yet due stopped the loop before the
     * packet was queued, and -1 when there is no running codec or texture and nothing is pending.
     * It also returns 0 after a codec error, in which case the packet was dropped.
     */
    public int decode(ByteBuffer inputBuffer, int packetSize, long packetTime) {
        synchronized (this) {
            try {
                int result = 0;
                if (mBufferPending) {
                    result = handleOutput();
                }
                while (true) {
                    if (mRunning && mSurfaceTexture != null && result == 0) {
                        // With no input buffer free, output is drained to free one. The loop then
                        // retries until a buffer frees up or a frame that is not yet due stops it.
                        int inputBufferIndex = mDecoder.dequeueInputBuffer(0);
                        if (inputBufferIndex >= 0) {
                            // Example: a 70000-byte packet with an input buffer capacity of 65536
                            // is copied and queued as 65536 bytes.
                            int currentPacketSize = packetSize > mInputBuffers[inputBufferIndex].capacity() ? mInputBuffers[inputBufferIndex].capacity() : packetSize;
                            mInputBuffers[inputBufferIndex].clear();
                            // Copying starts from byte 0 whatever the buffer's position was
                            // before.
                            inputBuffer.rewind();
                            // Only the clamped size is copied, so a large packet cannot overflow.
                            inputBuffer.limit(currentPacketSize);
                            mInputBuffers[inputBufferIndex].put(inputBuffer);
                            // packetTime becomes the presentation time that handleOutput later
                            // passes to videoNeedWait.
                            mDecoder.queueInputBuffer(inputBufferIndex, 0, currentPacketSize, packetTime, 0);
                            break;
                        } else {
                            result = handleOutput();
                        }
                    } else {
                        break;
                    }
                }
                // A result of 1 is kept even here, so only a plain 0 turns into -1.
                if (!mRunning || mSurfaceTexture == null) {
                    if (result == 0) {
                        return -1;
                    }
                }
                return result;
            } catch (IllegalStateException e) {
                // Releases the codec after an error, still under the lock. A later
                // setSurfaceTexture with the kept format re-creates it.
                mDecoder.release();
                mDecoder = null;
                mRunning = false;
                mBufferPending = false;
            }
            return 0;
        }
    }

    // Releases the Surface of the last configure before making one for the current texture
    private void newSurface() {
        if (mSurface != null)
            mSurface.release();
        // Decoded frames reach the TextureView through this Surface, which wraps the current
        // texture.
        mSurface = new Surface(mSurfaceTexture);
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler accepts the throw,
        // and at runtime the original checked exception is thrown unchanged.
        throw (T) thrown;
    }
}
