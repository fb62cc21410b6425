/*
 * A TextureView for hardware-decoded video that installs a HardwareVideoRender as its texture
 * listener and exposes a minimal SurfaceHolder. The holder keeps one callback and passes on only
 * size changes, as surfaceChanged with a null holder and format 0. Its other methods do nothing or
 * return null or false. setPlayer hands the player to the renderer, which then gives the texture
 * to that player's decoder.
 */
package com.obrovio.ffmpeg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

public class HardwarePlayerSurface extends TextureView {
    private PlayerNative mPlayer = null;
    private HardwarePlayerSurfaceHolder mHolder = null;
    private HardwareVideoRender mRenderer;

    public HardwarePlayerSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolder = new HardwarePlayerSurfaceHolder();
        mRenderer = new HardwareVideoRender(mHolder);
        setSurfaceTextureListener(mRenderer);
    }

    public HardwarePlayerSurface(Context context) {
        super(context);
        mHolder = new HardwarePlayerSurfaceHolder();
        mRenderer = new HardwareVideoRender(mHolder);
        setSurfaceTextureListener(mRenderer);
    }

    /**
     * TextureView has no holder of its own, so callers that expect a SurfaceHolder get the
     * size-only inner holder.
     */
    public SurfaceHolder getHolder() {
        return mHolder;
    }

    public void setPlayer(PlayerNative player) {
        mPlayer = player;
        mRenderer.setPlayer(mPlayer);
    }

    public class HardwarePlayerSurfaceHolder implements SurfaceHolder {
        private Callback mCallback = null;
        @Override
        public void addCallback(Callback callback) {
            // Only one callback is kept, and a new one replaces the previous one.
            mCallback = callback;
        }

        @Override
        public Surface getSurface() {
            // The holder never supplies a Surface; the decoder makes its own from the
            // SurfaceTexture.
            return null;
        }

        @Override
        public Rect getSurfaceFrame() {
            return null;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void removeCallback(Callback callback) {

        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setFormat(int format) {

        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {

        }

        @Override
        public void setSizeFromLayout() {

        }

        @Override
        public void setType(int type) {

        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {

        }

        /**
         * Called by the renderer when the texture becomes available and when it changes size.
         */
        public void setSurfaceSize(int width, int height) {
            if (mCallback != null) {
                mCallback.surfaceChanged(null, 0, width, height);
            }
        }
    }
}
