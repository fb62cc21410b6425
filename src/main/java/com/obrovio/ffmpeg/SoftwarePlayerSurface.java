/*
 * A GLSurfaceView using an OpenGL ES 2 context that redraws continuously through a
 * SoftwareVideoRender. setPlayer gives both the view and the renderer the same player.
 */
package com.obrovio.ffmpeg;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class SoftwarePlayerSurface extends GLSurfaceView {
    private PlayerNative mPlayer = null;

    private SoftwareVideoRender mRenderer;

    public SoftwarePlayerSurface(Context context) {
        super(context);
        // Asks GLSurfaceView to keep the EGL context while paused, so GL resources can survive
        // onPause.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        mRenderer = new SoftwareVideoRender();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public SoftwarePlayerSurface(Context context, AttributeSet attrs){
        super(context, attrs);
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(2);
        mRenderer = new SoftwareVideoRender();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * The renderer has no player until this is called.
     */
    public void setPlayer(PlayerNative player) {
        mPlayer = player;
        mRenderer.setPlayer(mPlayer);
    }
}
