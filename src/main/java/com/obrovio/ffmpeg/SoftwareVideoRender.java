package com.obrovio.ffmpeg;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the software decoder's frames: the native player puts the Y, U and V planes into three
 * luminance textures (updateTexture), which a small shader turns into RGB on a full-screen quad.
 */
public class SoftwareVideoRender implements GLSurfaceView.Renderer {
    /**
     * The decoder's planar YUV 4:2:0 format, the one drawn here.
     */
    private static final int FORMAT_YUV420P = 0;

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition; attribute vec2 aTexture; varying vec2 vTexture;"
            + "void main() { gl_Position = vec4(aPosition, 0.0, 1.0); vTexture = aTexture; }";
    private static final String FRAGMENT_SHADER =
            "precision mediump float; varying vec2 vTexture; uniform sampler2D uY, uU, uV;"
            + "void main() { float y = texture2D(uY, vTexture).r; float u = texture2D(uU, vTexture).r - 0.5;"
            + " float v = texture2D(uV, vTexture).r - 0.5;"
            + " gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0); }";
    // x, y, u, v of a triangle strip covering the view
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};
    private static final String[] SAMPLERS = {"uY", "uU", "uV"};

    private PlayerNative mPlayer = null;
    private int[] mTextures = new int[3];
    private int mProgram;
    private FloatBuffer mQuad;

    public void setPlayer(PlayerNative player) {
        mPlayer = player;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mPlayer == null || mPlayer.getVideoWidth() == 0 || mPlayer.getVideoHeight() == 0
                || mPlayer.getVideoFormat() != FORMAT_YUV420P)
            return;
        GLES20.glUseProgram(mProgram);
        mPlayer.videoLock();
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            mPlayer.updateTexture(mTextures[i], i);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, SAMPLERS[i]), i);
        }
        mPlayer.videoUnlock();
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texture = GLES20.glGetAttribLocation(mProgram, "aTexture");
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texture, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
