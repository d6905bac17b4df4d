/*
 * Turns decoded video frames into GL draws. The constructor must run on a thread whose EGL context
 * is current; it builds the shader program, an external OES texture, a SurfaceTexture on that
 * texture and the Surface a decoder outputs to. The onFrameAvailable callback, which may arrive on
 * another thread, sets a flag under mFrameSyncObject. awaitNewImage, on the GL thread, waits for
 * that flag and latches the frame, then drawImage renders it over the whole viewport. The flag
 * holds at most one pending frame, so each awaitNewImage should follow one decoder render.
 */
package com.ixbetia.platform.media;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A Surface a video decoder renders into, backed by an external OES texture in the EGL context
 * that is current when it is built (the encoder's InputSurface). awaitNewImage() waits for the
 * decoder's next frame; drawImage() draws it with a matrix and a fade alpha.
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Total wait allowed for one awaitNewImage call, in milliseconds, before it throws.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Multiplying all four channels by uAlpha fades toward the black clear colour; for example,
     * alpha 0.25 keeps a quarter of each component.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform float uAlpha;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord) * uAlpha;\n" +
            "}\n";

    // x, y, z, u, v of a triangle strip covering the viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };

    private final Object mFrameSyncObject = new Object();
    private boolean mFrameAvailable;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * Holds QUAD interleaved in a direct buffer in native byte order, as glVertexAttribPointer
     * needs; 20 floats at 4 bytes each is 80 bytes.
     */
    private final FloatBuffer mQuad;
    /**
     * Per-frame texture transform from the SurfaceTexture, refilled in drawImage before each draw.
     */
    private final float[] mSTMatrix = new float[16];
    private int mTextureId;
    private int mProgram;

    public OutputSurface() {
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);

        mProgram = createProgram();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // The SurfaceTexture streams into mTextureId, so the decoder's frames become this texture
        // after updateTexImage.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Blocks until the decoder has rendered a new frame, then latches it into the texture.
     */
    public void awaitNewImage() {
        synchronized (mFrameSyncObject) {
            // The deadline is fixed once, so spurious or early wakeups shrink the remaining wait
            // instead of restarting it; the total stays within 2500 ms.
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!mFrameAvailable) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    mFrameSyncObject.wait(wait);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Cleared before latching so the next call waits for a newer frame.
            mFrameAvailable = false;
        }
        // updateTexImage runs outside the lock and must be on the thread that owns the GL context.
        mSurfaceTexture.updateTexImage();
    }

    /**
     * Draws the latest frame with the given model-view-projection matrix, faded by alpha (0 to 1).
     */
    public void drawImage(float[] mvpMatrix, float alpha) {
        mSurfaceTexture.getTransformMatrix(mSTMatrix);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);

        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int textureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mQuad.position(0);
        // A stride of 20 bytes is five floats per vertex; positions read three floats starting at
        // offset 0.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        // Texture coordinates start at float 3 of each vertex, the u and v of QUAD.
        mQuad.position(3);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 20, mQuad);
        GLES20.glEnableVertexAttribArray(textureCoord);

        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uSTMatrix"), 1, false, mSTMatrix, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uAlpha"), alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // glFinish blocks until drawing completes, so the frame is finished before the caller
        // swaps it to the encoder.
        GLES20.glFinish();
    }

    public void release() {
        // Releases the Surface first, then its SurfaceTexture, then the GL objects, which need the
        // same context still current.
        mSurface.release();
        mSurfaceTexture.release();
        GLES20.glDeleteProgram(mProgram);
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        mSurface = null;
        mSurfaceTexture = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only sets the flag and wakes the waiter; the texture update stays on the GL thread.
        synchronized (mFrameSyncObject) {
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
