/*
 * Wraps a native media player, mirroring its state in Java fields that the getters read. The
 * native side reports events through the private static *Internal methods. Each of these either
 * updates fields on mInstance and then calls an empty, overridable On* hook, or forwards a
 * hardware-decoding request to the HardwareDecoder that the instance owns. Subclasses therefore
 * see current values when a hook runs. Any callback needs a constructed instance, and a later
 * instance replaces the earlier one as the target.
 */
package com.obrovio.ffmpeg;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class PlayerNative {
    /**
     * Load correct so library for player
     *     "libffmpeg.so"       - Basic shared library from ffmpeg project
     *     "libffmpegplayer.so" - Basic shared library for player
     *     "libffmpeg-neon.so"       - Shared library from ffmpeg project with neon support
     *     "libffmpegplayer-neon.so" - Shared library for player with neon support
     */
    static {
        // Runs once, when the class is first initialised, so the libraries are loaded before any
        // constructor calls init(). In each branch the ffmpeg library is loaded before the player
        // library.
        CPU cpu = new CPU();

        if (cpu.isNeon()) {
            System.loadLibrary("ffmpeg-neon");
            System.loadLibrary("ffmpegplayer-neon");
        } else {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("ffmpegplayer");
        }
    }

    /**
     * Target of every static callback; it stays null until a constructor runs, so a callback
     * before then would throw NullPointerException.
     */
    private static PlayerNative mInstance = null;

    private boolean     mIsLoading = false;
    private boolean     mIsPlaying = false;
    private boolean     mIsPaused  = false;

    /**
     * Default (close to 16/9) until the native side reports a ratio.
     */
    private float mAspectRatio = 1.77F;

    private StreamInfo[] mStreamsInfos           = null;
    /**
     * -1 means no stream has been reported yet.
     */
    private int          mCurrentAudioStream     = -1;
    private int          mCurrentSubtitleStream  = -1;
    private String       mCurrentSubtitlePage    = "";

    private HardwareDecoder mHardwareDecoder     = null;

    /**
     * The decoder is created and linked, and mInstance is set, before init(), so callbacks fired
     * during init already find both.
     */
    protected PlayerNative() {
        mHardwareDecoder = new HardwareDecoder();
        mHardwareDecoder.setPlayer(this);
        mInstance = this;
        init();
    }

    private native void init();

    /**
     * No Java code calls these private static methods; they exist for the native side and dispatch
     * to mInstance.
     */
    private static void OnErrorInternal(String error) {
        mInstance.OnError(error);
    }

    private static void OnHardwareDecoderInitInternal() {
        mInstance.mHardwareDecoder.init();
    }

    private static void OnHardwareDecoderOpenInternal(MediaFormat format) {
        mInstance.mHardwareDecoder.open(format);
    }

    /**
     * Hands the decoder's return value back unchanged to the caller.
     */
    private static int OnHardwareDecoderDecodeInternal(ByteBuffer buf, int bufSize, long queueTimestamp) {
        return mInstance.mHardwareDecoder.decode(buf, bufSize, queueTimestamp);
    }

    private static void OnHardwareDecoderCloseInternal() {
        mInstance.mHardwareDecoder.close();
    }

    // 0 = loading, 1 = playing, anything else = stopped
    private static void OnStatusChangedInternal(int status) {
        // A new stream (loading) or a stop ends any pause; playing leaves mIsPaused as it was.
        if (status == 0) {
            mInstance.mIsPlaying = false;
            mInstance.mIsLoading = true;
            mInstance.mIsPaused = false;
        } else if (status == 1) {
            mInstance.mIsPlaying = true;
            mInstance.mIsLoading = false;
        } else {
            mInstance.mIsPlaying = false;
            mInstance.mIsLoading = false;
            mInstance.mIsPaused = false;
        }

        mInstance.OnStatusChanged();
    }

    private static void OnAspectRatioChangedInternal(float aspectRatio) {
        mInstance.mAspectRatio = aspectRatio;
        mInstance.OnAspectRatioChanged();
    }

    private static void OnAudioStreamChangedInternal(int audioStream) {
        mInstance.mCurrentAudioStream = audioStream;
        mInstance.OnAudioStreamChanged();
    }

    private static void OnSubtitleStreamChangedInternal(int subtitleStream) {
        mInstance.mCurrentSubtitleStream = subtitleStream;
        mInstance.OnSubtitleStreamChanged();
    }

    private static void OnStreamInfoInternal(StreamInfo[] streams) {
        mInstance.mStreamsInfos = streams;
        mInstance.OnStreamInfo();
    }

    protected void OnError(String errorMsg) {}

    protected void OnStatusChanged() {}

    protected void OnAspectRatioChanged() {}

    protected void OnAudioStreamChanged() {}

    protected void OnSubtitleStreamChanged() {}

    protected void OnStreamInfo() {}

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    /**
     * Returns the array received from the native side itself; it is null until one arrives.
     */
    public StreamInfo[] getStreamsInfos() {
        return mStreamsInfos;
    }

    public int getAudioStream() {
        return mCurrentAudioStream;
    }

    public int getSubtitleStream() {
        return mCurrentSubtitleStream;
    }

    public String getSubtitlePage() {
        return mCurrentSubtitlePage;
    }

    /**
     * The page is stored before the native call, so getSubtitlePage returns the requested page.
     * The stream index changes only when OnSubtitleStreamChangedInternal reports it.
     */
    public void setSubtitleStream(int stream, String page) {
        mCurrentSubtitlePage = page;
        setSubtitleStreamInternal(stream, page);
    }

    /**
     * Does nothing unless playing. The flag is flipped locally after the native call, so two calls
     * while playing give paused true, then false. A loading or stop status also resets it to
     * false.
     */
    public void togglePause() {
        if ( mIsPlaying ) {
            togglePauseInternal();
            mIsPaused = !mIsPaused;
        }
    }

    public HardwareDecoder getHardwareDecoder() {
        return mHardwareDecoder;
    }

    // Play
    public native void play(String url, int swDecoding);
    public native void seek(long seek);
    public native void stop();

    public native void setAudioStream(int stream);
    private native void setSubtitleStreamInternal(int stream, String page);
    public native void updateTexture(int textureID, int textureIndex);
    private native void togglePauseInternal();

    public native int getVideoFormat();
    public native int getVideoWidth();
    public native int getVideoHeight();
    public native int getCurrentTime();
    public native int isHWDecoder();

    public native int videoNeedWait(long waitTimeMs);

    public native void videoLock();
    public native void videoUnlock();
}
