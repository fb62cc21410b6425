/*
 * Links the TextureView's texture lifecycle to the player's HardwareDecoder. It remembers the
 * current SurfaceTexture and gives it to the decoder once both the texture and a player exist,
 * whichever arrives later. It also reports texture sizes to the holder and detaches the decoder
 * when the texture is destroyed.
 */
package com.obrovio.ffmpeg;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

public class HardwareVideoRender implements TextureView.SurfaceTextureListener, SurfaceTexture.OnFrameAvailableListener {
    private static String TAG = "HardwareVideoRender";
    private HardwarePlayerSurface.HardwarePlayerSurfaceHolder mHolder;
    private PlayerNative mPlayer = null;
    private SurfaceTexture mSurfaceTexture = null;

    public HardwareVideoRender(HardwarePlayerSurface.HardwarePlayerSurfaceHolder holder) {
        mHolder = holder;
    }

    /**
     * If the texture is already available, the decoder gets it right away; otherwise
     * onSurfaceTextureAvailable passes it on later.
     */
    public void setPlayer(PlayerNative player) {
        mPlayer = player;
        if (mSurfaceTexture != null) {
            mPlayer.getHardwareDecoder().setSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        mHolder.setSurfaceSize(width, height);
        if (mPlayer != null) {
            mPlayer.getHardwareDecoder().setSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mPlayer != null) {
            // Detaches the decoder before mSurfaceTexture is cleared.
            mPlayer.getHardwareDecoder().unsetSurfaceTexture(mSurfaceTexture);
        }
        mSurfaceTexture = null;
        // Returning false tells TextureView not to release the texture itself after this callback.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mHolder.setSurfaceSize(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only logs; frames are drawn by the decoder rendering to its Surface.
        Log.d(TAG, "onFrameAvailable");
    }


}
